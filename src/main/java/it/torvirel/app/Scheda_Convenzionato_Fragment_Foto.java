/*
 * Shows the photos of the affiliate held by the host Scheda_Convenzionato activity as a
 * three-column grid. set_graphic copies the host's photo URLs into ImageModel items and binds them
 * to a GalleryAdapter. A tap opens Scheda_Convenzionato_Fragment_Foto_Detail_Activity at the
 * tapped position. Without photos, the "nodata" view is shown and counts taps to show toasts.
 * set_graphic runs from onCreateView when online, from the retry button once the network is back,
 * and again on every onResume.
 */
package it.torvirel.app;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.torvirel.app.adapter.GalleryAdapter;
import it.torvirel.app.model.ImageModel;
import it.torvirel.app.model.RecyclerItemClickListener;

import java.util.ArrayList;

public class Scheda_Convenzionato_Fragment_Foto extends Fragment {

    View rootView;

    String TAG = "Scheda_Convenzionato_Fragment_Foto";

    /**
     * Filled only when the host has photos; it is not cleared otherwise, so a list from an earlier
     * call stays in place.
     */
    ArrayList<String> foto;

    /**
     * Tap counter for the "nodata" view; it climbs from 0 to 14 and then wraps back to 0.
     */
    int TOT = 0;

    public Scheda_Convenzionato_Fragment_Foto() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    RecyclerView mRecyclerView;
    GalleryAdapter mAdapter;

    ArrayList<ImageModel> data = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_scheda_convenzionato_foto_new, container, false);

        // Offline, set_graphic() is skipped here; retry checks the network again, back closes the host activity.
        if (!isNetworkAvailable()) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setTitle(getResources().getString(R.string.messaggio_errore_connessione));

            alertDialogBuilder
                    .setMessage(getResources().getString(R.string.messaggio_connessione));

            alertDialogBuilder.setPositiveButton(getResources().getString(R.string.messaggio_ritenta),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Retry checks the network again: if it is back, the grid is built; if
                            // not, the same builder shows a new dialog.
                            Log.d("SCHEDA_CONV_FOTO 1", "displayView(1000)");
                            if (isNetworkAvailable())
                                set_graphic();
                            else
                                alertDialogBuilder.show();
                        }
                    });
            alertDialogBuilder.setNegativeButton(getResources().getString(R.string.messaggio_indietro),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            getActivity().finish();
                        }
                    });
            alertDialogBuilder.show();
        } else {
            set_graphic();
        }
        return rootView;
    }

    public void set_graphic() {
        Log.d(TAG, "set_graphic");
        // The host is cast and read anew at every access, so each call reflects its current conv.
        if (((Scheda_Convenzionato) getActivity()).conv != null) {
            if (((Scheda_Convenzionato) getActivity()).conv.getFoto() != null && ((Scheda_Convenzionato) getActivity()).conv.getFoto().length > 0) {
                Log.d(TAG, "conv.getFoto().length: " + ((Scheda_Convenzionato) getActivity()).conv.getFoto().length);
                foto = new ArrayList<>();
                for (int g = 0; g < ((Scheda_Convenzionato) getActivity()).conv.getFoto().length; g++) {

                    foto.add(((Scheda_Convenzionato) getActivity()).conv.getFoto()[g]);

                }
            }

            if (foto != null && foto.size() > 0) {

                data = new ArrayList<>();

                for (int i = 0; i < foto.size(); i++) {

                    ImageModel imageModel = new ImageModel();
                    // Labels are 1-based with the total, e.g. three photos give "Foto 1/3", "Foto
                    // 2/3", "Foto 3/3".
                    imageModel.setName("Foto " + (i + 1) + "/" + foto.size());
                    imageModel.setUrl(foto.get(i));
                    data.add(imageModel);

                }

                mRecyclerView = rootView.findViewById(R.id.list);
                // Three columns, so seven photos take three rows, the last holding one image.
                mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
                mRecyclerView.setHasFixedSize(true);
                mAdapter = new GalleryAdapter(getActivity(), data);
                mRecyclerView.setAdapter(mAdapter);

                mRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        //open next activity

                        Intent intent = new Intent(getActivity(), Scheda_Convenzionato_Fragment_Foto_Detail_Activity.class);
                        // The whole list plus the tapped index is passed, letting the detail
                        // screen page through every photo starting at the tapped one.
                        intent.putParcelableArrayListExtra("data", data);
                        intent.putExtra("pos", position);
                        startActivity(intent);

                    }
                }));
            } else {
                TextView txt = rootView.findViewById(R.id.nodata);
                txt.setVisibility(View.VISIBLE);
                txt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Taps 1 to 9 only raise TOT to 9; taps 10 to 14 show toasts counting 5
                        // down to 1 while TOT reaches 14; tap 15 shows the closing message and
                        // resets TOT to 0.
                        if (TOT > 8 && TOT < 14) {
                            ((Scheda_Convenzionato) getActivity()).showAToast("Ester Egg - " + (14 - TOT));
                            TOT++;
                        } else {
                            if (TOT == 14) {
                                ((Scheda_Convenzionato) getActivity()).showAToast("Continua ad usare la tua Diamond Card! ah, spero ti piaccia la mia app\nMario Rossi");
                                TOT = 0;
                            } else {
                                TOT++;
                            }
                        }
                    }
                });
            }
        }
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // Runs on every resume, including right after onCreateView and regardless of the network
        // check, so the grid is rebuilt from the host's current data.
        set_graphic();
    }
}
