package it.torvirel.app.model;

import java.util.ArrayList;

/**
 * One section of the programme rules (get_dc_rules.php): its label and its titled paragraphs.
 * A section without paragraphs has an empty list.
 */
public class Regolamento {
    private String label;
    private ArrayList<Regolamento_Text> text = new ArrayList<>();

    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }

    public ArrayList<Regolamento_Text> getText() { return text; }
    public void setText(ArrayList<Regolamento_Text> text) { this.text = text; }

    /** One paragraph of a section: a title and an HTML description. */
    public class Regolamento_Text {
        private String title;
        private String desc;

        public String getTitle() { return title; }
        public void setTitle(String title) { this.title = title; }

        public String getDesc() { return desc; }
        public void setDesc(String desc) { this.desc = desc; }
    }
}
