/*
 * Lists SDK download base folders. Each row of downloadUrls is one source, and its columns follow
 * the order of abis, so downloadUrls[i][j] is source i's folder for abis[j].
 */
package name.mivitec.android.cppdroid;

public class SdkDownloadUrls {

    public static String[] abis = new String[]{"arm", "x86"};

    /**
     * Three sources with two columns each; adding an ABI needs a column in every row.
     */
    public static String[][] downloadUrls = new String[][]{
            new String[]{
                    "https://downloads.example/cppdroid/sdk/2.0/arm/",
                    "https://downloads.example/cppdroid/sdk/2.0/x86/"
            },
            new String[]{
                    "https://mirror-one.example/host/arm/",
                    "https://mirror-one.example/host/x86/"
            },
            new String[]{
                    "https://mirror-two.example/host/arm/",
                    "https://mirror-two.example/host/x86/"
            }
    };
}
