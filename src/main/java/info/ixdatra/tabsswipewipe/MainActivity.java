/*
 * Shows a list whose adapter, CustomListBolumGetir, is built from this activity and three
 * string-array resources, R.array.bolumadi, bolumicn and linkid.
 */
package info.ixdatra.tabsswipewipe;

import android.app.ListActivity;
import android.os.Bundle;

import com.trtrtr.freevideodownloadhd.freevideodownload.R;

public class MainActivity extends ListActivity {
 @Override
 protected void onCreate(Bundle savedInstanceState) {
  super.onCreate(savedInstanceState);
  setListAdapter(new CustomListBolumGetir(this, getResources().getStringArray(R.array.bolumadi),
    getResources().getStringArray(R.array.bolumicn), getResources().getStringArray(R.array.linkid)));
 }
}
