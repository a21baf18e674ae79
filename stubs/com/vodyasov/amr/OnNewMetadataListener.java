// Stand-in for the stream metadata library's listener (not served by any registry here).
package com.vodyasov.amr;

import java.util.List;

public interface OnNewMetadataListener {
    /**
     * The stream's icy-name, icy-description, icy-br, icy-genre and icy-url headers.
     */
    void onNewHeaders(String stringUri, List<String> name, List<String> desc, List<String> br, List<String> genre, List<String> info);

    void onNewStreamTitle(String oldStreamTitle, String newStreamTitle);
}
