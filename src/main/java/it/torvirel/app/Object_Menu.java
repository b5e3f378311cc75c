/*
 * Holds one menu or offer record as a mutable bean of string fields with plain setters and
 * getters, tied by id_conv to another record's id, plus a small inner Location for its address.
 * Nothing is validated or parsed: prices, period and quality are kept as text exactly as given.
 */
package it.torvirel.app;

public class Object_Menu{

	private String id;
	private String id_conv;
	private String logo;
	private String nome;
	private String quality;
	private String descrizione;
	/**
	 * Defaults to 0 until setTipo runs.
	 */
	private int tipo;
	/**
	 * Object_Menu's own inner Location has only text address fields and no coordinates, and it is
	 * a different type from Object_Convenzionato.Location. Being non-static, it is created through
	 * an Object_Menu instance (menu.new Location()).
	 */
	private Location loc;
	/**
	 * imgSrc, url_page and prezzo_scontato start as "", so their getters never return null unless
	 * null is set explicitly ("" is an offer without a discounted price). The other strings start
	 * as null.
	 */
	private String imgSrc = "";
	private String url_page = "";
	
	private String periodo;
	/**
	 * Unlike prezzo_scontato, prezzo has no default, so getPrezzo returns null until setPrezzo is
	 * called.
	 */
	private String prezzo;
    private String prezzo_scontato = "";
    
	public Object_Menu() {
	}
    
    public void setId(String id) {
    	this.id = id;
    }
    
    public String getid() {
    	return id;
    }
    
    public void setIdConv(String id_conv) {
    	this.id_conv = id_conv;
    }
    
    /**
     * Returns the id set by setIdConv, or null if that setter was never called.
     */
    public String getidConv() {
    	return id_conv;
    }
    
    public void setQuality(String quality) {
    	this.quality = quality;
    }
    
    public String getQuality() {
    	return quality;
    }
    
    public void setNome(String nome) {
    	this.nome = nome;
    }
    
    public String getNome() {
    	return nome;
    }
    
    public void setPeriodo(String periodo) {
    	this.periodo = periodo;
    }
    
    public String getPeriodo() {
    	return periodo;
    }
    
    public void setPrezzo(String prezzo) {
    	this.prezzo = prezzo;
    }
    
    public String getPrezzo() {
    	return prezzo;
    }
    
    public void setPrezzoScont(String prezzo_scontato) {
    	this.prezzo_scontato = prezzo_scontato;
    }
    
    public String getPrezzoScont() {
    	return prezzo_scontato;
    }
    
    public void setImgSrc(String imgSrc) {
    	this.imgSrc = imgSrc;
    }
    
    public String getImgSrc() {
    	return imgSrc;
    }
    
    public void setLogo(String logo) {
    	this.logo = logo;
    }
    
    public String getLogo() {
    	return logo;
    }
    
    public void setDescrizione(String descrizione) {
    	this.descrizione = descrizione;
    }
    
    public String getDescrizione() {
    	return descrizione;
    }
    
    public void setUrlPage(String url_page) {
    	this.url_page = url_page;
    }
    
    public String getUrlPage() {
    	return url_page;
    }
    
    public void setTipo(int tipo) {
    	this.tipo = tipo;
    }
    
    public int getTipo() {
    	return tipo;
    }
    
    public void setLocation(Location loc) {
    	this.loc = loc;
    }
    
    public Location getLocation() {
    	return loc;
    }
	
	/**
	 * Each address part is a public field, so it can be read or written directly as well as
	 * through the setters; all four start null.
	 */
	public class Location {
		public String indirizzo;
		public String citta;
		public String provincia;
		public String zipcode;
		
		public void setIndirizzo(String indirizzo) {
			this.indirizzo = indirizzo;
		}
		
		public String getIndirizzo() {
			return indirizzo;
		}
		
		public void setCitta(String citta) {
			this.citta = citta;
		}
		
		public String getCitta() {
			return citta;
		}
		
		public void setProvincia(String provincia) {
			this.provincia = provincia;
		}
		
		public String getProvincia() {
			return provincia;
		}
		
		public void setZipcode(String zipcode) {
			this.zipcode = zipcode;
		}
		
		public String getZipcode() {
			return zipcode;
		}
		
	}

}
