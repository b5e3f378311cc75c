/*
 * Holds one entry's details as a mutable bean: flat fields with plain setters and getters, plus
 * non-static inner classes for its address, contact arrays, Giudizio entries, discounts and fixed
 * menus. Every setter stores the exact reference it receives, so arrays and lists passed in stay
 * shared with the caller. Because the inner classes are not static, each part must be created
 * through an existing instance (for example conv.new Location()) before it is handed to the
 * matching setter. Nothing is validated or defaulted beyond Java's own field defaults, so any
 * object getter returns null until its setter has run.
 */
package it.torvirel.app;

import android.util.Log;

import it.torvirel.app.model.Film;

import java.util.ArrayList;

public class Object_Convenzionato{

	private String id;
	private String logo;
	private String nome;
	private String descrizione;
	private int tipo;
	private String imgbig;
	private String url;
	/**
	 * These parts are held by reference: getLocation, getContatti and the others return the same
	 * objects that were set, so editing their public fields changes this entry's data.
	 */
	private Location loc;
	private Contatti con;
	private Giudizio[] giu;
	private ArrayList<String> rules;
	private ArrayList<Film> films;
	private Sconti_Risto sconti_r;
	private Sconti_Standard[] sconti_s;
	private Menu_Fissi men;
	
	/**
	 * Starts at 0.0f, which getRating returns until setRating runs, so an entry that was never
	 * rated reads as 0.
	 */
	private float rating;
	private String quality;
	
	private String[] foto;
	
	public Object_Convenzionato() {
	}
    
    public void setId(String id) {
    	this.id = id;
    }
    
    public String getid() {
    	return id;
    }
    
    public void setNome(String nome) {
    	this.nome = nome;
    }
    
    public String getNome() {
    	return nome;
    }
    
    public void setLogo(String logo) {
    	this.logo = logo;
    }
    
    public String getLogo() {
    	return logo;
    }
    
    /**
     * The list is not copied: later additions by the caller appear through getRules, and the
     * reverse also holds.
     */
    public void setRules(ArrayList<String> rules) {
    	this.rules = rules;
    }
    
    public ArrayList<String> getRules() {
    	return rules;
    }
    
    public void setImgBig(String imgbig) {
    	this.imgbig = imgbig;
    }
    
    public String getImgBig() {
    	return imgbig;
    }
    
    public void setUrl(String url) {
    	this.url = url;
    }
    
    public String getUrl() {
    	return url;
    }
    
    public void setFilms(ArrayList<Film> films) {
    	this.films = films;
    }
    
    public ArrayList<Film> getFilms() {
    	return films;
    }
    
    public void setDescrizione(String descrizione) {
    	this.descrizione = descrizione;
    }
    
    public String getDescrizione() {
    	return descrizione;
    }
    
    public void setRating(float rating) {
    	this.rating = rating;
    }
    
    public float getRating() {
    	return rating;
    }
    
    public void setQuality(String quality) {
    	this.quality = quality;
    }
    
    public String getQuality() {
    	return quality;
    }
    
    public void setTipo(int tipo) {
    	this.tipo = tipo;
    }
    
    public int getTipo() {
    	return tipo;
    }
    
    public void setFoto(String[] foto) {
    	this.foto = foto;
    }
    
    public String[] getFoto() {
    	return foto;
    }
    
    public void setAnteprime(String[] anteprime) {
    	
    }
    
    public void setLocation(Location loc) {
    	this.loc = loc;
    }
    
    public Location getLocation() {
    	return loc;
    }
    
    public void setContatti(Contatti con) {
    	this.con = con;
    }
    
    public Contatti getContatti() {
    	return con;
    }
    
    public void setGiudizi(Giudizio[] giu) {
    	this.giu = giu;
    }
    
    public Giudizio[] getGiudizi() {
    	return giu;
    }
    
    public void setSconti_Risto(Sconti_Risto sconti_r) {
    	this.sconti_r = sconti_r;
    }
    
    public Sconti_Risto getSconti_Risto() {
    	return sconti_r;
    }
    
    public void setSconti_Standard(Sconti_Standard[] sconti_s) {
    	this.sconti_s = sconti_s;
    }
    
    public Sconti_Standard[] getSconti_Standard() {
    	return sconti_s;
    }
    
    public void setMenuFissi(Menu_Fissi men) {
    	this.men = men;
    }
    
    public Menu_Fissi getMenuFissi() {
    	return men;
    }
	
	/**
	 * Keeps two forms of each address field: a single value (indirizzo, lat, ...) and a parallel
	 * list (arr_indirizzo, arr_lat, ...). Overloaded setters taking a String or double fill the
	 * single value, and those taking an ArrayList fill the list. The two forms are independent, so
	 * setting one never touches the other.
	 */
	public class Location {
		public double lat;
		public double lon;
		public String indirizzo;
		public String citta;
		public String provincia;
		public String zipcode;
		
		/**
		 * The indexed getters read each list on its own, so entry i of arr_indirizzo, arr_citta
		 * and the others only describe the same place if the caller filled them in the same order.
		 */
		public ArrayList<String> arr_indirizzo;
		public ArrayList<String> arr_citta;
		public ArrayList<String> arr_provincia;
		public ArrayList<String> arr_zipcode;
		public ArrayList<Double> arr_lat;
		public ArrayList<Double> arr_lon;
		
		public void setIndirizzo(String indirizzo) {
			this.indirizzo = indirizzo;
		}
		
		public void setIndirizzo(ArrayList<String> arr_indirizzo) {
			this.arr_indirizzo = arr_indirizzo;
		}
		
		public ArrayList<String> getIndirizzo_arr() {
			return arr_indirizzo;
		}
		
		public String getIndirizzo() {
			return indirizzo;
		}
		
		/**
		 * Throws NullPointerException if the list was never set and IndexOutOfBoundsException for
		 * i outside 0..size-1; the single-value getIndirizzo() is unaffected.
		 */
		public String getIndirizzo(int i) {
			return arr_indirizzo.get(i);
		}
		
		public void setCitta(String citta) {
			this.citta = citta;
		}
		
		public void setCitta(ArrayList<String> arr_citta) {
			this.arr_citta = arr_citta;
		}
		
		public ArrayList<String> getCitta_arr() {
			return arr_citta;
		}
		
		public String getCitta() {
			return citta;
		}
		
		public String getCitta(int i) {
			return arr_citta.get(i);
		}
		
		public void setProvincia(String provincia) {
			this.provincia = provincia;
		}
		
		public void setProvincia(ArrayList<String> arr_provincia) {
			this.arr_provincia = arr_provincia;
		}
    
		public ArrayList<String> getProvincia_arr() {
			return arr_provincia;
		}
		
		public String getProvincia() {
			return provincia;
		}
		
		public String getProvincia(int i) {
			return arr_provincia.get(i);
		}
		
		public void setZipcode(String zipcode) {
			this.zipcode = zipcode;
		}
		
		public void setZipcode(ArrayList<String> arr_zipcode) {
			this.arr_zipcode = arr_zipcode;
		}
    
		public String getZipcode() {
			return zipcode;
		}
		
		public ArrayList<String> getZipcode_arr() {
			return arr_zipcode;
		}
		
		public void setLat(double lat) {
			this.lat = lat;
		}
		
		public void setLat(ArrayList<Double> arr_lat) {
			this.arr_lat = arr_lat;
		}
		
		public double getLat() {
			return lat;
		}
		
		/**
		 * The Double element is unboxed to double, so a null entry in arr_lat throws
		 * NullPointerException here, as do a missing list or a bad index.
		 */
		public double getLat(int i) {
			return arr_lat.get(i);
		}
		
		public void setLon(double lon) {
			this.lon = lon;
		}
		
		public void setLon(ArrayList<Double> arr_lon) {
			this.arr_lon = arr_lon;
		}
		
		public double getLon() {
			return lon;
		}
		
		public double getLon(int i) {
			return arr_lon.get(i);
		}
		
	}
	
	/**
	 * Each contact kind is an array so that several values can be stored; all four start null.
	 */
	public class Contatti {
		
		public String[] telefono;
		public String[] cellulare;
		public String[] email;
		public String[] sito;
		
		public void setTelefono(String[] telefono) {
			this.telefono = telefono;
		}
		
		public String[] getTelefono() {
			return telefono;
		}
		
		public void setCellulare(String[] cellulare) {
			this.cellulare = cellulare;
		}
		
		public String[] getCellulare() {
			return cellulare;
		}
		
		public void setEmail(String[] email) {
			this.email = email;
		}
		
		public String[] getEmail() {
			return email;
		}
		
		public void setSito(String[] sito) {
			this.sito = sito;
		}
		
		public String[] getSito() {
			return sito;
		}
		
	}
	
	/**
	 * User and data are single strings, while descrizione and valore are arrays stored exactly as
	 * passed.
	 */
	public class Giudizio {
		
		public String user;
		public String data;
		public String[] descrizione;
		public String[] valore;
		
		public void setUser(String user) {
			this.user = user;
		}
		
		public String getUser() {
			return user;
		}
		
		public void setData(String data) {
			this.data = data;
		}
		
		public String getData() {
			return data;
		}
		
		public void setDescrizione(String[] descrizione) {
			this.descrizione = descrizione;
		}
		
		public String[] getDescrizione() {
			return descrizione;
		}
		
		public void setValore(String[] valore) {
			this.valore = valore;
		}
		
		public String[] getValore() {
			return valore;
		}
		
	}
	
	/**
	 * Lunch, dinner and note are separate arrays, each kept by reference and null until set.
	 */
	public class Sconti_Risto {
		public String[] lunch;
		public String[] dinner;
		public String[] note;
		
		public void setLunch(String[] lunch) {
			this.lunch = lunch;
		}
		
		public String[] getLunch() {
			return lunch;
		}
		
		public void setDinner(String[] dinner) {
			this.dinner = dinner;
		}
		
		public String[] getDinner() {
			return dinner;
		}
		
		public void setNote(String[] note) {
			this.note = note;
		}
		
		public String[] getNote() {
			return note;
		}
		
	}
	
	/**
	 * A single sconto with its note; the outer object keeps an array of these in sconti_s.
	 */
	public class Sconti_Standard {
		
		public String sconto;
		public String note;
		
		public void setSconto(String sconto) {
			this.sconto = sconto;
		}
		
		public String getSconto() {
			return sconto;
		}
		
		public void setNote(String note) {
			this.note = note;
		}
		
		public String getNote() {
			return note;
		}
		
	}
	
	/**
	 * Groups fixed menus by type code: 1 selects m_pizza, 2 m_carne and 3 m_pesce, and all three
	 * methods ignore every other code. The lists are public, so code that fills them directly
	 * bypasses the one-per-type limit that addMenu keeps.
	 */
	public class Menu_Fissi {
		
		public ArrayList<Menu_Fisso> m_pizza;
		public ArrayList<Menu_Fisso> m_carne;
		public ArrayList<Menu_Fisso> m_pesce;
		
		// Only the first menu of each type is stored; later ones are ignored.
		public void addMenu(int type, int id, String[] costi) {
			// Reads costi[0] and costi[1] before checking the type, so costi must be non-null with
			// at least two elements even for an unknown type, or this line throws.
			Log.d("addMewnu", "type = "+type+" / id = "+id+" / new cost = "+costi[0]+" <- "+costi[1]);
			if(type==1) {
				// A fresh list is built only when none holds a menu yet. Example: addMenu(2, 5, a)
				// then addMenu(2, 6, b) leaves m_carne with one menu holding a, and
				// getNumMenusInType(2) returns 1.
				if(m_pizza == null || m_pizza.size() == 0) {
					m_pizza = new ArrayList<Menu_Fisso>();
					Menu_Fisso m = new Menu_Fisso();
					m.initMenu(id, costi);
					m_pizza.add(m);
				}
			}
			else if(type==2) {
				if(m_carne == null || m_carne.size() == 0) {
					m_carne = new ArrayList<Menu_Fisso>();
					Menu_Fisso m = new Menu_Fisso();
					m.initMenu(id, costi);
					m_carne.add(m);
				}
			}
			else if(type==3) {
				if(m_pesce == null || m_pesce.size() == 0) {
					m_pesce = new ArrayList<Menu_Fisso>();
					Menu_Fisso m = new Menu_Fisso();
					m.initMenu(id, costi);
					m_pesce.add(m);
				}
			}
		}
		
		/**
		 * Setting the list to null is enough, since addMenu and getNumMenusInType both treat null
		 * as empty; after deleteMenusInType(2), the next addMenu(2, ...) stores its menu again.
		 */
		public void deleteMenusInType(int type) {
			if(type==1) {
				m_pizza = null;
			}
			else if(type==2) {
				m_carne = null;
			}
			else if(type==3) {
				m_pesce = null;
			}
		}
		
		/**
		 * Returns 0 for a null list or an unknown code; through addMenu alone the count is only
		 * ever 0 or 1.
		 */
		public int getNumMenusInType(int type) {
			if(type==1) {
				if(m_pizza != null)
					return m_pizza.size();
				else return 0;
			}
			else if(type==2) {
				if(m_carne != null)
					return m_carne.size();
				else return 0;
			}
			else if(type==3) {
				if(m_pesce != null)
					return m_pesce.size();
				else return 0;
			}
			else return 0;
		}
		
		/**
		 * Inner class of Menu_Fissi, so it can only be created through a Menu_Fissi instance, as
		 * addMenu does.
		 */
		public class Menu_Fisso {
			
			/**
			 * Package-private, and replaced by initMenu, so this two-slot array only survives if
			 * initMenu is never called.
			 */
			String[] costi = new String[2];
			
			/**
			 * Keeps the caller's array itself, not a copy; the id argument is not stored.
			 */
			public void initMenu(int id, String[] costi) {
				this.costi = costi;
			}
			
		}
		
	}

}
