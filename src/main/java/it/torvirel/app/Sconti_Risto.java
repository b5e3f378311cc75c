/*
 * Builds the restaurant discount view from the Object_Convenzionato that the hosting
 * Scheda_Convenzionato holds. Each section is a TextView of the layout, and it keeps the layout's
 * state unless show gets at least one line. In that case it gets a title line plus one line per
 * entry and becomes visible. The parent class's own view is then appended to this root, so the
 * root of fragment_sconti_risto must be a ViewGroup.
 */
package it.torvirel.app;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The discounts of a restaurant, shown in its Info tab: the lunch and dinner discount of each
 * weekday (Monday first), the notes, and the fixed menus (pizza, meat, fish) as description, full
 * price and discounted price; below them Sconti_Standard's badges, rules link and description.
 */
public class Sconti_Risto extends Sconti_Standard
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_sconti_risto, container, false);
        Object_Convenzionato conv = ((Scheda_Convenzionato) getActivity()).conv;
        Object_Convenzionato.Sconti_Risto sconti = conv.getSconti_Risto();

        if (sconti != null) {
            show(view, R.id.text_pranzo, "Sconto a pranzo", days(sconti.getLunch()));
            show(view, R.id.text_cena, "Sconto a cena", days(sconti.getDinner()));
            show(view, R.id.text_note, "Note", sconti.getNote());
        }

        Object_Convenzionato.Menu_Fissi menu = conv.getMenuFissi();
        ArrayList<String> menus = new ArrayList<>();
        if (menu != null) {
            addMenu(menus, "Menu Pizza", menu.m_pizza);
            addMenu(menus, "Menu Carne", menu.m_carne);
            addMenu(menus, "Menu Pesce", menu.m_pesce);
        }
        // Runs even when no menu was added; show then leaves the menus view as the layout has it.
        show(view, R.id.text_menu_fissi, "Menu fissi", menus.toArray(new String[0]));
        ((ViewGroup) view).addView(super.onCreateView(inflater, container, savedInstanceState));

        return view;
    }

    private static void show(View view, int id, String title, String[] lines)
    {
        // A null or empty array changes nothing, so sections without data keep the layout's
        // visibility.
        if (lines != null && lines.length > 0) {
            TextView text = view.findViewById(id);
            text.setText(title + "\n" + TextUtils.join("\n", lines));
            text.setVisibility(View.VISIBLE);
        }
    }

    private static String[] days(String[] percent)
    {
        String[] names = {"Luned\u00ec", "Marted\u00ec", "Mercoled\u00ec", "Gioved\u00ec", "Venerd\u00ec", "Sabato", "Domenica"};
        ArrayList<String> lines = new ArrayList<>();
        // Reads at most seven entries, and index 0 is Monday. A "0" or empty entry skips its day,
        // so {"20","0","15"} gives "Lunedì: 20%" and "Mercoledì: 15%". A null array yields no
        // lines.
        for (int i = 0; percent != null && i < percent.length && i < 7; i++)
            if (!percent[i].equals("0") && !percent[i].equals("")) lines.add(names[i] + ": " + percent[i] + "%");
        return lines.toArray(new String[0]);
    }

    private static void addMenu(ArrayList<String> menus, String name, ArrayList<Object_Convenzionato.Menu_Fissi.Menu_Fisso> list)
    {
        // Only the first menu of each kind is shown. Its costi is read as description, full price,
        // discounted price, so {"Pizza", "15.00", "12.00"} becomes "Menu Pizza (Pizza): 12.00 €
        // invece di 15.00 €".
        if (list != null && list.size() > 0) {
            String[] costi = list.get(0).costi;
            menus.add(name + " (" + costi[0] + "): " + costi[2] + " \u20ac invece di " + costi[1] + " \u20ac");
        }
    }
}
