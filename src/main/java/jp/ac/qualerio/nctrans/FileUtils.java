package jp.ac.qualerio.nctrans;

import java.io.File;

public class FileUtils {
    //ファイルのフィルター(全て許可)
    public static final String FILTER_ALLOW_ALL = "*.*";

    /**
     * フィルター
     *
     * @param file 判定ファイル
     * @return true: 表示許可 false: 表示拒否
     */
    public static boolean accept(File file) {
        return true;
    }
}
