package name.mivitec.android.helper;

public final class R {
}
