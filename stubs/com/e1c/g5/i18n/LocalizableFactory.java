/*
 * Stand-in for the maker's i18n library, which no registry serves: only what this project calls.
 * It answers the default texts; it holds no translations.
 */
package com.e1c.g5.i18n;

import java.lang.reflect.Proxy;

/**
 * Creates the instances of {@link Localizable} interfaces.
 */
public final class LocalizableFactory {

    private LocalizableFactory() {
    }

    /**
     * @param type a messages interface whose methods carry {@link DefaultString}
     * @return an instance whose every method answers its own text, {0}, {1} replaced by its
     *     arguments in order
     */
    public static <T> T create(Class<T> type) {
        Object instance = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> {
                    String text = method.getAnnotation(DefaultString.class).value();
                    if (args != null) {
                        for (int i = 0; i < args.length; i++) {
                            text = text.replace("{" + i + "}", String.valueOf(args[i]));
                        }
                    }
                    return text;
                });
        return type.cast(instance);
    }
}
