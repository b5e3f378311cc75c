/*
 * Shows a route header and a list built from step lists passed in by Mappa_Convenzionato_Sel. When
 * online, onCreate reads the destination name and coordinates plus four string lists from the
 * intent. It fills three text views from the first four path entries and hands the step lists to a
 * Custom_List_Steps adapter through compileList. Offline, the same blocking retry-or-leave dialog
 * as on the map screen appears, and onResume repeats the check. The map button returns to
 * Mappa_Convenzionato_Sel with only the name and coordinates.
 */
package it.torvirel.app;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class Mappa_Convenzionato_Sel_Steps extends AppCompatActivity {

    // dichiarazioni
    String nome;
    double c_lat, c_lon;

    /**
     * Replaced by the lists from the intent in onCreate. path must hold at least four entries: a
     * header, a value shown in brackets after it, and the texts for the textpartenza and
     * textarrivo views.
     */
    ArrayList<String> path = new ArrayList<String>();
    ArrayList<String> steps_dist = new ArrayList<String>();

    ArrayList<String> steps_dura = new ArrayList<String>();
    ArrayList<String> steps_inst = new ArrayList<String>();

    ListView list;
    ProgressDialog aDialog;
    AlertDialog connDialog;
    Custom_List_Steps adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mappa_convenzionato_steps);

        // VERIFICO CONNESSIONE
        if (!isNetworkAvailable()) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setTitle(getResources().getString(R.string.messaggio_errore_connessione));
            builder.setMessage(getResources().getString(R.string.messaggio_connessione));

            builder.setPositiveButton(getResources().getString(R.string.messaggio_ritenta), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    // Retry relaunches this screen with the same extras, so the check and the
                    // parsing start over.
                    Intent intent = new Intent(Mappa_Convenzionato_Sel_Steps.this, Mappa_Convenzionato_Sel_Steps.class);
                    intent.putExtras(Mappa_Convenzionato_Sel_Steps.this.getIntent());
                    startActivity(intent);
                    Mappa_Convenzionato_Sel_Steps.this.finish();
                }
            });

            builder.setNegativeButton(getResources().getString(R.string.messaggio_indietro), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Mappa_Convenzionato_Sel_Steps.this.finish();
                }
            });

            connDialog = builder.show();

        } else {

            Intent intent = getIntent();

            nome = intent.getStringExtra("name");
            c_lat = intent.getDoubleExtra("c_lat", 0);
            c_lon = intent.getDoubleExtra("c_lon", 0);

            // An absent extra makes the field null, and the get calls below then throw; a path
            // with fewer than four entries throws IndexOutOfBoundsException.
            path = intent.getStringArrayListExtra("path");
            steps_dist = intent.getStringArrayListExtra("steps_dist");
            steps_dura = intent.getStringArrayListExtra("steps_dura");
            steps_inst = intent.getStringArrayListExtra("steps_inst");

            Log.d("NOME CONV", "" + nome);
            Log.d("LAT CONV", "" + c_lat);
            Log.d("LON CONV", "" + c_lon);

            Log.d("path 1", "" + path.get(0));
            Log.d("path 2", "" + path.get(1));
            Log.d("path 3", "" + path.get(2));
            Log.d("path 4", "" + path.get(3));

            TextView tView2 = (TextView) findViewById(R.id.textdatipath);
            TextView tView3 = (TextView) findViewById(R.id.textpartenza);
            TextView tView4 = (TextView) findViewById(R.id.textarrivo);

            // Example: path ["Route A", "12 km", "Start", "End"] shows "Route A (12 km)", then
            // "Start" and "End".
            tView2.setText(path.get(0)+" ("+path.get(1)+")");
            tView3.setText(path.get(2));
            tView4.setText(path.get(3));

            list = (ListView) findViewById(R.id.list);

            TextView m_map = findViewById(R.id.m_map);

            m_map.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Only the name and coordinates go back, so the map screen starts with no
                    // address extras and no route lists.
                    Intent i = new Intent(Mappa_Convenzionato_Sel_Steps.this, Mappa_Convenzionato_Sel.class);
                    i.putExtra("name", nome);
                    i.putExtra("c_lat", c_lat);
                    i.putExtra("c_lon", c_lon);
                    startActivity(i);
                    Mappa_Convenzionato_Sel_Steps.this.finish();

                }
            });
            compileList(path);
        }

    } // fine oncreate

    // VERIFICO CONNESSIONE

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onResume also runs right after onCreate, so an offline start swaps the dialog from
        // onCreate for a new one.
        if (!isNetworkAvailable()) {

            if (connDialog != null) {
                connDialog.dismiss();
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setTitle(getResources().getString(R.string.messaggio_errore_connessione));
            builder.setMessage(getResources().getString(R.string.messaggio_connessione));

            builder.setPositiveButton(getResources().getString(R.string.messaggio_ritenta), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    Intent intent = new Intent(Mappa_Convenzionato_Sel_Steps.this, Mappa_Convenzionato_Sel_Steps.class);
                    intent.putExtras(Mappa_Convenzionato_Sel_Steps.this.getIntent());
                    startActivity(intent);
                    Mappa_Convenzionato_Sel_Steps.this.finish();
                }
            });

            builder.setNegativeButton(getResources().getString(R.string.messaggio_indietro), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Mappa_Convenzionato_Sel_Steps.this.finish();
                }
            });

            connDialog = builder.show();
        }

        Log.i("called", "Activity --> onResume");
    }

    /**
     * Reads the same four path entries as onCreate, so the same four-entry precondition applies.
     * The three step lists go to the adapter in duration, distance, instruction order.
     */
    public void compileList(ArrayList<String> path) {

        String title_part = path.get(0);
        String dist_dura = path.get(1);
        String part = path.get(2);
        String arri = path.get(3);

        adapter = new Custom_List_Steps(this, steps_dura, steps_dist, steps_inst, title_part, dist_dura, part, arri);

        // compileList is called from onCreate on the UI thread, so runOnUiThread runs the notify
        // at once, before setAdapter below.
        Mappa_Convenzionato_Sel_Steps.this.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                adapter.notifyDataSetChanged();

            }
        });

        list.setAdapter(adapter);
    }

    // INDIETRO
    @Override
    public void onBackPressed() {
        //non eseguire nessun medoto di default superclasse
        finish();
    }

    public void onPause() {
        super.onPause();

        Log.i("called", "Activity --> onPause");

        // The progress dialog is dismissed and set to null in onPause, onStop and onDestroy, so it
        // cannot outlive the window.
        if (aDialog != null) {
            aDialog.dismiss();
        }
        aDialog = null;
    }

    public void onStop() {
        super.onStop();

        if (aDialog != null) {
            aDialog.dismiss();
        }
        aDialog = null;
    }

    public void onDestroy() {
        super.onDestroy();

        if (aDialog != null) {
            aDialog.dismiss();
        }
        aDialog = null;
    }
}
