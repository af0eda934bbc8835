package name.mivitec.android.cppdroid;

public class SdkDownloadUrls {

    /**
     * ABI names. Index i matches column i in every row of downloadUrls.
     */
    public static String[] abis = new String[]{"arm", "x86"};

    /**
     * Each row holds one base URL per entry of abis, in the same order.
     */
    public static String[][] downloadUrls = new String[][]{
            new String[]{
                    "http://downloads.example/cppdroid/sdk/2.0/arm/",
                    "http://downloads.example/cppdroid/sdk/2.0/x86/"
            },
            new String[]{
                    "http://mirror-one.example/host/arm/",
                    "http://mirror-one.example/host/x86/"
            },
            new String[]{
                    "http://mirror-two.example/host/arm/",
                    "http://mirror-two.example/host/x86/"
            }
    };
}
