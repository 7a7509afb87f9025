/*
 * Callback through which a file selector reports the chosen file's path.
 */
package jp.ac.qualerio.nctrans;

public interface OnHandleFileListener {
    public void handleFile(String filePath);
}
