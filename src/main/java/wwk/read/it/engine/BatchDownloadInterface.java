/*
 * Callback reporting that a batch article download ended and whether it succeeded.
 */
package wwk.read.it.engine;

public interface BatchDownloadInterface {

    void onBatchDownloadFinished(boolean success);

}
