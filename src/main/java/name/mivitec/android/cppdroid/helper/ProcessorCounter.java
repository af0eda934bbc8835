package name.mivitec.android.cppdroid.helper;

/**
 * Number of processors, the job count an analysis uses when the setting leaves it to the app.
 */
public class ProcessorCounter {

    public static int getProcessorCount() {
        return Runtime.getRuntime().availableProcessors();
    }
}
