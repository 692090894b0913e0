package com._1c.installer.sign;

import java.util.Set;

/**
 * The entries of the archive differ from the sections of its manifest. One of the two sets is
 * null: missing entries are listed in the manifest only, excess entries in the archive only.
 */
public class SignatureEntriesMembershipException extends SignatureCheckException {

    private final Set<String> missingEntries;
    private final Set<String> excessEntries;

    public SignatureEntriesMembershipException(String file, String message, Set<String> missingEntries,
            Set<String> excessEntries) {
        super(file, message);
        this.missingEntries = missingEntries;
        this.excessEntries = excessEntries;
    }

    public Set<String> getMissingEntries() {
        return missingEntries;
    }

    public Set<String> getExcessEntries() {
        return excessEntries;
    }
}
