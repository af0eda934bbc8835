package name.mivitec.android.iap.google;

public final class R {
}
