// Stand-in for the stream metadata library's user agents (not served by any registry here).
package com.vodyasov.amr;

public enum UserAgent {
    WINDOWS_MEDIA_PLAYER("Windows-Media-Player/11.0.5721.5145");

    final String value;

    UserAgent(String value) {
        this.value = value;
    }
}
