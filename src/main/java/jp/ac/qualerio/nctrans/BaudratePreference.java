/*
 * Keeps the chosen baud setting as a string under the key BAUD in a private preferences file, so
 * MainActivity can restore its list selection on the next start.
 */
package jp.ac.qualerio.nctrans;

import android.content.Context;
import android.content.SharedPreferences;

public class BaudratePreference {

    private Context context;
    private SharedPreferences preference;
    private final String FILE_NAME = "BaudrateData";

    public BaudratePreference(Context c){
        context = c;
        preference = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public void setBaudrate(String baud){
        SharedPreferences.Editor editor = preference.edit();
        editor.putString("BAUD", baud);
        editor.commit();
    }

    public String getBaudrate(){
        // Returns "0" when nothing has been saved yet.
        return preference.getString("BAUD", "0");
    }
}
