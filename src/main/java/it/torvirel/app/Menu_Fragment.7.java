package it.torvirel.app;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import it.torvirel.app.model.Film;
import it.torvirel.app.model.Search_Flag;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class Menu_Fragment extends Fragment {

    ArrayList<Film> new_films = new ArrayList<>();
    ArrayList<String> new_top_categories = new ArrayList<>();
    ArrayList<String> new_top_images = new ArrayList<>();
    HashMap<String, ArrayList<String>> new_mappa_top_categories = new HashMap<>();

    //CAMPAGNA "SPECIALE FESTE"
    String new_urlSpecialeFeste = "";
    boolean new_BANNER_SPECIALE_FESTE = false; //Questo flag serve per determinare se mostrare (true) o no (false) il banner "SpecialeFeste"
    boolean new_BANNER_BANNER = false; //Questo flag serve per determinare se mostrare (true) o no (false) il Banner
    boolean new_BANNER2_BANNER = false; //Questo flag serve per determinare se mostrare (true) o no (false) il Secondo Banner

    //BANNER
    String new_banner_type = "";
    String new_banner_id = "";
    String new_banner_title = "";
    String new_banner_risto = "";

    //BANNER 2
    String new_banner2_type = "";
    String new_banner2_id = "";
    String new_banner2_title = "";
    String new_banner2_risto = "";

    ArrayList<Search_Flag> new_flags0;
    ArrayList<Search_Flag> new_flags1;

    String new_speciale_feste_title = "";

    /*
    BANNER DI TESTO DELLA SEZIONE "ACCEDI"
     */
    String banner_accedi_label;
    String banner_accedi_text;

    String urlBanner = "";
    String urlBanner2 = "";

    /*
     ___________SEZIONE ASYNCTASK (THREAD)
    */
    private class DownHomeContent extends AsyncTask<Void, Void, Vector<String>> {
        @Override
        protected Vector<String> doInBackground(Void... params) {

            Vector<String> vector = new Vector<>();

            //SVUOTO LA MIA STRUTTURA DATI PER SICUREZZA
            new_films = new ArrayList<>();
            new_top_categories = new ArrayList<>();
            new_top_images = new ArrayList<>();
            new_mappa_top_categories = new HashMap<>();
            new_flags0 = new ArrayList<>();
            new_flags1 = new ArrayList<>();


            /*
            INIZIALIZZO I FLAG DEI VARI BANNER
             */
            new_BANNER_BANNER = false;
            new_BANNER2_BANNER = false;
            new_BANNER_SPECIALE_FESTE = false;


            //VERSIONE DELL'APP (calcolata una sola volta e salvata nell'activity)
            String APP_VERSION = "";
            try {
                if (((Menu_Activity) getActivity()).APP_V == null || ((Menu_Activity) getActivity()).APP_V.equals(""))
                {
                    PackageManager manager = getActivity().getPackageManager();
                    PackageInfo info = null;
                    try {
                        info = manager.getPackageInfo(
                                getActivity().getPackageName(), 0);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    if (info != null) {
                        APP_VERSION = info.versionName;
                        APP_VERSION = "a_" + APP_VERSION;
                    }
                    ((Menu_Activity) getActivity()).APP_V = APP_VERSION;

                } else {
                    APP_VERSION = ((Menu_Activity) getActivity()).APP_V;
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }


            //LETTURA DELLE PREFERENZE DELL'UTENTE
            String PROVINCIA_CORR ="";
            String COMUNE_CORR = "";
            try {
                String cit_name = "";
                String cit_id = "";
                cit_name = ((Menu_Activity) getActivity()).getPref("cit_name", getActivity().getApplicationContext());
                if (cit_name !=null) {
                    cit_id = ((Menu_Activity) getActivity()).getPref("cit_id", getActivity().getApplicationContext());
                }
                if (cit_name != null && cit_id != null)
                    COMUNE_CORR = cit_id;

                String prov_name = "";
                String prov_id = "";
                prov_name = ((Menu_Activity) getActivity()).getPref("prov_name", getActivity().getApplicationContext());
                if (prov_name !=null) {
                    prov_id = ((Menu_Activity) getActivity()).getPref("prov_id", getActivity().getApplicationContext());
                } if (prov_name != null && prov_id != null)
                    PROVINCIA_CORR = prov_id;
            }
            catch (Exception ex) {
                ex.printStackTrace();
                PROVINCIA_CORR = "";
                COMUNE_CORR = "";
            }

            try {
                URL url = new URL(Server.HOST + "/smartApp/json/get_home_content.php?app_v=" + APP_VERSION + "&provincia=" + PROVINCIA_CORR +
                        "&comune=" + COMUNE_CORR);

                String username = "";
                String hash = "";

                if (getActivity()!=null)
                    if (getActivity().getApplicationContext()!=null) {
                        username = getPref("username", getActivity().getApplicationContext());
                        hash = getPref("password", getActivity().getApplicationContext());
                    }

                if (username!=null && !username.equals("") && !username.equals("null") && hash!=null && !hash.equals("") && !hash.equals("null")) {
                    url = new URL(Server.HOST + "/smartApp/json/get_home_content.php?username=" + username + "&hash=" + hash + "&provincia=" +
                            PROVINCIA_CORR + "&comune=" + COMUNE_CORR);
                    Log.d("get_home_content",
                            Server.HOST + "/smartApp/json/get_home_content.php?username=" + username + "&hash=***" + "&app_v=" + APP_VERSION + "&provincia=" +
                                    PROVINCIA_CORR + "&comune=" + COMUNE_CORR);
                } else
                    Log.d("get_home_content",
                            Server.HOST + "/smartApp/json/get_home_content.php?app_v=" + APP_VERSION + "&provincia=" + PROVINCIA_CORR +
                                    "&comune=" + COMUNE_CORR);

                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder result = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }
                JSONObject mainObject = new JSONObject(result.toString());

                //DETERMINAZIONE DEL BANNER "ACCEDI"
                if (!mainObject.isNull("accedi")) {

                    if (mainObject.getJSONObject("accedi") != null)
                    {
                        if (!mainObject.getJSONObject("accedi").isNull("attivo") &&
                                mainObject.getJSONObject("accedi").getString("attivo") != null &&
                                mainObject.getJSONObject("accedi").getString("attivo").equals("1"))
                        {
                            JSONObject accedi = mainObject.getJSONObject("accedi");

                            if (!accedi.isNull("label") && accedi.getString("label") != null &&
                                    !accedi.getString("label").equals("") && !accedi.getString("label").equals("null"))
                            {
                                String label = accedi.getString("label");

                                if (Build.VERSION.SDK_INT >= 24)
                                    banner_accedi_label = Html.fromHtml(label, Html.FROM_HTML_MODE_LEGACY).toString();
                                else
                                    banner_accedi_label = Html.fromHtml(label).toString();
                            }
                            else
                                banner_accedi_label = "Ciao, accedi per un'esperienza migliore";

                            if (!accedi.isNull("button_text") && accedi.getString("button_text") != null &&
                                    !accedi.getString("button_text").equals("") && !accedi.getString("button_text").equals("null"))
                            {
                                String text = accedi.getString("button_text");

                                if (Build.VERSION.SDK_INT >= 24)
                                    banner_accedi_text = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY).toString();
                                else
                                    banner_accedi_text = Html.fromHtml(text).toString();
                            }
                            else
                                banner_accedi_text = "Accedi";
                        }
                        else
                        {
                            banner_accedi_label = "";
                            banner_accedi_text = "";
                        }
                    }

                }

                //DETERMINAZIONE DEL BANNER SPECIALE FESTE
                JSONObject speciale_feste = null;
                if (!mainObject.isNull("speciale_feste") && mainObject.getString("speciale_feste") != null &&
                        !mainObject.getString("speciale_feste").equals(""))
                    speciale_feste = mainObject.getJSONObject("speciale_feste");


                //DETERMINAZIONE DI BANNER E BANNER2
                JSONObject banner = null; JSONObject banner2 = null;
                if (!mainObject.isNull("banner") && mainObject.getString("banner") != null && !mainObject.getString("banner").equals(""))
                    banner = mainObject.getJSONObject("banner");
                if (!mainObject.isNull("banner2") && mainObject.getString("banner2") != null && !mainObject.getString("banner2").equals(""))
                    banner2 = mainObject.getJSONObject("banner2");

                if (!mainObject.isNull("movies") && mainObject.getJSONArray("movies") !=null && mainObject.getJSONArray("movies").length()>0) {
                    JSONArray jsonArray = mainObject.getJSONArray("movies");
                    Log.d("TEST_LENGTH",jsonArray.length() +"");
                    Log.d("TEST_LENGTH",jsonArray.get(0).toString()+"");
                    if (!jsonArray.get(0).toString().equals("null")) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject object = jsonArray.getJSONObject(i);
                            if (object != null) {
                                Film film = new Film();
                                ArrayList<Film.Film_Luogo> film_luogo = new ArrayList<>();


                                if (!object.isNull("id_film") && object.getString("id_film") != null &&
                                        !object.getString("id_film").equals(""))
                                    film.setId(object.getString("id_film"));

                                if (!object.isNull("titolo") && object.getString("titolo") != null &&
                                        !object.getString("titolo").equals(""))
                                {
                                    String title = "";
                                    if(Build.VERSION.SDK_INT>=24)
                                    {
                                        title = Html.fromHtml(object.getString("titolo"), Html.FROM_HTML_MODE_LEGACY).toString();
                                    }
                                    else
                                    {
                                        title = Html.fromHtml(object.getString("titolo")).toString();
                                    }
                                    film.setTitle(title);
                                }

                                if (!object.isNull("genere") && object.getString("genere") != null &&
                                        !object.getString("genere").equals(""))
                                {
                                    String genere = "";
                                    if(Build.VERSION.SDK_INT>=24)
                                    {
                                        genere = Html.fromHtml(object.getString("genere"), Html.FROM_HTML_MODE_LEGACY).toString();
                                    }
                                    else
                                    {
                                        genere = Html.fromHtml(object.getString("genere")).toString();
                                    }
                                    film.setCateg(genere);
                                }

                                //estraggo la lista di cinema
                                if (!object.isNull("cinema") && object.getString("cinema") != null && !object.getString("cinema").equals("")) {
                                    JSONArray cinema = object.getJSONArray("cinema");

                                    for (int j = 0; j < cinema.length(); j++) {
                                        JSONObject object2 = cinema.getJSONObject(j);
                                        if (object2 != null) {
                                            Film.Film_Luogo singolo_luogo = film.new Film_Luogo();



                                            if (!object2.isNull("provincia_id") && object2.getString("provincia_id") != null &&
                                                    !object2.getString("provincia_id").equals(""))
                                                singolo_luogo.setProvinciaId(object2.getString("provincia_id"));
                                            if (!object2.isNull("comune_id") && object2.getString("comune_id") != null &&
                                                    !object2.getString("comune_id").equals(""))
                                                singolo_luogo.setComuneId(object2.getString("comune_id"));

                                            film_luogo.add(singolo_luogo);
                                        }
                                    }

                                }


                                film.setCinema(film_luogo);

                                new_films.add(film);
                            }


                        }
                    }

                }

                if (!mainObject.isNull("search_flags") && mainObject.getString("search_flags") != null && !mainObject.getString("search_flags").equals(""))
                {
                    JSONArray jsonArray = mainObject.getJSONArray("search_flags");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        if (object != null) {
                            Search_Flag sf0 = new Search_Flag();

                            String var = "";
                            String title = "";
                            String ristorazione = "-1";

                            if (!object.isNull("var") && object.getString("var") != null && !object.getString("var").equals(""))
                                var = object.getString("var");
                            if (!object.isNull("nome") && object.getString("nome") != null && !object.getString("nome").equals(""))
                            {
                                String appo_title = object.getString("nome");
                                if(Build.VERSION.SDK_INT>=24)
                                {
                                    title = Html.fromHtml(appo_title, Html.FROM_HTML_MODE_LEGACY).toString();
                                }
                                else
                                {
                                    title = Html.fromHtml(appo_title).toString();
                                }
                            }

                            if (!object.isNull("ristorazione") && object.getString("ristorazione") != null && !object.getString("ristorazione").equals(""))
                                ristorazione = object.getString("ristorazione");

                            sf0.setTitle(title);
                            sf0.setVar(var);
                            sf0.setType(ristorazione);
                            sf0.setVal(-1);

                            if (sf0.getType().equals("0"))
                                new_flags0.add(sf0);
                            else if (sf0.getType().equals("1"))
                                new_flags1.add(sf0);
                            else if (sf0.getType().equals("2")) {
                                new_flags0.add(sf0);
                                new_flags1.add(sf0);
                            }
                        }
                    }
                }

                //rendo le liste disponibili all'activity
                ((Menu_Activity) getActivity()).flags0 = new_flags0;
                ((Menu_Activity) getActivity()).flags1 = new_flags1;


                JSONObject topCategoriesObject = null;
                if (!mainObject.isNull("top_categories") &&  mainObject.getJSONObject("top_categories")!=null &&
                        !mainObject.getString("top_categories").equals(""))
                    topCategoriesObject = mainObject.getJSONObject("top_categories");

                //DETERMINO IL BANNER SPECIALE FESTE
                if (speciale_feste != null)
                    if (!speciale_feste.isNull("attivo") && speciale_feste.getString("attivo") != null
                            && !speciale_feste.getString("attivo").equals("0")) {

                        //true --> significa che bisogna mette il banner Speciale Feste
                        new_BANNER_SPECIALE_FESTE = true;

                        String img_path = "";
                        if (!speciale_feste.isNull("img_path") && speciale_feste.getString("img_path") != null && !speciale_feste.getString("img_path").equals(""))
                            img_path = speciale_feste.getString("img_path");
                        if (!speciale_feste.isNull("titolo") && speciale_feste.getString("titolo") != null && !speciale_feste.getString("titolo").equals(""))
                            new_speciale_feste_title = speciale_feste.getString("titolo");
                        else
                            new_speciale_feste_title = "SPECIALE FESTE";

                        //estraggo i link android
                        JSONArray array = speciale_feste.getJSONArray("android");

                        String img_xlarge = "";
                        String img_large = "";
                        String img_normal = "";
                        String img_low = "";

                        for (int i = 0; i < array.length(); i++) {

                            if (i == 0)
                                img_low = array.getString(i);
                            else if (i == 1)
                                img_normal = array.getString(i);
                            else if (i == 2)
                                img_large = array.getString(i);
                            else if (i == 3)
                                img_xlarge = array.getString(i);
                        }

                        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
                            new_urlSpecialeFeste = Server.HOST + "" + img_path + img_xlarge;
                        } else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
                            new_urlSpecialeFeste = Server.HOST + "" + img_path + img_large;
                        } else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
                            new_urlSpecialeFeste = Server.HOST + "" + img_path + img_normal;
                        } else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
                            new_urlSpecialeFeste = Server.HOST + "" + img_path + img_low;
                        } else {
                            new_urlSpecialeFeste = Server.HOST + "" + img_path + img_xlarge;
                        }

                    }


                //DETERMINO LE PROPRIETà DEL BANNER
                if (banner != null)
                    if (!banner.isNull("attivo") && banner.getString("attivo") != null
                            && !banner.getString("attivo").equals("0")) {

                    //true --> significa che bisogna mette il Banner
                    new_BANNER_BANNER = true;


                    String img_path = "";
                    if (!banner.isNull("img_path") && banner.getString("img_path") != null && !banner.getString("img_path").equals(""))
                        img_path = banner.getString("img_path");
                    if (!banner.isNull("type") && banner.getString("type") != null && !banner.getString("type").equals(""))
                        new_banner_type = banner.getString("type");
                    if (!banner.isNull("id") && banner.getString("id") != null && !banner.getString("id").equals(""))
                        new_banner_id = banner.getString("id");
                    if (!banner.isNull("titolo") && banner.getString("titolo") != null && !banner.getString("titolo").equals(""))
                        new_banner_title = banner.getString("titolo");
                    if (!banner.isNull("ristorazione") && banner.getString("ristorazione") != null && !banner.getString("ristorazione").equals(""))
                        new_banner_risto = banner.getString("ristorazione");

                    //estraggo i link android
                    JSONArray array = banner.getJSONArray("android");

                    String img_xlarge = "";
                    String img_large = "";
                    String img_normal = "";
                    String img_low = "";

                    for (int i = 0; i < array.length(); i++) {
                        if (i == 0)
                            img_xlarge = array.getString(i);
                        else if (i == 1)
                            img_large = array.getString(i);
                        else if (i == 2)
                            img_low = array.getString(i);
                        else if (i == 3)
                            img_normal = array.getString(i);
                    }

                    if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
                        urlBanner = Server.HOST + "" + img_path + img_normal;
                    } else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
                        urlBanner = Server.HOST + "" + img_path + img_low;
                    } else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
                        urlBanner = Server.HOST + "" + img_path + img_large;
                    } else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
                        urlBanner = Server.HOST + "" + img_path + img_xlarge;
                    } else {
                        urlBanner = Server.HOST + "" + img_path + img_normal;
                    }

                }

                //DETERMINO LE PROPRIETà DEL BANNER 2
                if (banner2 != null)
                    if (!banner2.isNull("attivo") && banner2.getString("attivo") != null
                            && !banner2.getString("attivo").equals("0")) {

                        //true --> significa che bisogna mette il Secondo Banner
                        new_BANNER2_BANNER = true;

                        String img_path = "";
                        if (!banner2.isNull("img_path") && banner2.getString("img_path") != null && !banner2.getString("img_path").equals(""))
                            img_path = banner2.getString("img_path");
                        if (!banner2.isNull("type") && banner2.getString("type") != null && !banner2.getString("type").equals(""))
                            new_banner2_type = banner2.getString("type");
                        if (!banner2.isNull("id") && banner2.getString("id") != null && !banner2.getString("id").equals(""))
                            new_banner2_id = banner2.getString("id");
                        if (!banner2.isNull("titolo") && banner2.getString("titolo") != null && !banner2.getString("titolo").equals(""))
                            new_banner2_title = banner2.getString("titolo");
                        if (!banner2.isNull("ristorazione") && banner2.getString("ristorazione") != null && !banner2.getString("ristorazione").equals(""))
                            new_banner2_risto = banner2.getString("ristorazione");

                        //estraggo i link android
                        JSONArray array = banner2.getJSONArray("android");

                        String img_xlarge = "";
                        String img_large = "";
                        String img_normal = "";
                        String img_low = "";

                        for (int i = 0; i < array.length(); i++) {

                            if (i == 0)
                                img_xlarge = array.getString(i);
                            else if (i == 1)
                                img_large = array.getString(i);
                            else if (i == 2)
                                img_low = array.getString(i);
                            else if (i == 3)
                                img_normal = array.getString(i);

                        }

                        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
                            urlBanner2 = Server.HOST + "" + img_path + img_normal;
                        } else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
                            urlBanner2 = Server.HOST + "" + img_path + img_low;
                        } else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
                            urlBanner2 = Server.HOST + "" + img_path + img_large;
                        } else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
                            urlBanner2 = Server.HOST + "" + img_path + img_xlarge;
                        } else {
                            urlBanner2 = Server.HOST + "" + img_path + img_normal;
                        }

                    }

                if (topCategoriesObject != null)
                    if (!topCategoriesObject.isNull("attivo") && topCategoriesObject.getString("attivo") != null
                            && !topCategoriesObject.getString("attivo").equals("0")) {

                        String img_path = "";
                        if (!topCategoriesObject.isNull("img_path") && topCategoriesObject.getString("img_path") != null && !topCategoriesObject.getString("img_path").equals(""))
                            img_path = topCategoriesObject.getString("img_path");

                        JSONArray array = topCategoriesObject.getJSONArray("list");
                        if (array !=null && array.length()>0)
                            for (int i = 0; i<array.length(); i++) {
                                JSONObject singola_top = array.getJSONObject(i);

                                ArrayList<String> appo_arr_associati = new ArrayList<>();

                                if (!singola_top.isNull("name") && singola_top.getString("name") != null &&
                                        !singola_top.getString("name").equals("") )
                                {
                                    new_top_categories.add(singola_top.getString("name"));
                                    new_top_images.add(Server.HOST + "" + img_path + singola_top.getString("icon"));
                                    Log.d("icona top caregoria: " + singola_top.getString("name"), Server.HOST + "/smartApp" + img_path + singola_top.getString("icon"));

                                    String [] appo_list_arr = singola_top.getString("list").substring(1,singola_top.getString("list").length()-1).replace("\"","").split(",");
                                    for (int g = 0; g<appo_list_arr.length; g++)
                                        appo_arr_associati.add(appo_list_arr[g]);

                                    new_mappa_top_categories.put(singola_top.getString("name"), appo_arr_associati);
                                }
                            }

                    }



            } catch (Exception e1) {
                Log.d("Qui","Allarme!");
                e1.printStackTrace();
                if (getActivity() == null)
                    return vector;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("ERRORE REFRESH", "L'aggiornamento dei contenuti della home page non è andato a buon fine [0_0].");
                        if (getActivity() != null)
                            ((Menu_Activity) getActivity()).showAToast("L'aggiornamento dei contenuti della home page non è andato a buon fine");
                    }
                });
            }


            return vector;
        }
    }

}
