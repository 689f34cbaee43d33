package com.miberix.provjera;

/**
 * Holder pairing a subject name with its ID; neither value is checked, so null names and duplicate
 * IDs are accepted.
 */
public class Predmeti
{
	/* Objekt za cuvanje imena/naziva predmeta */
	private String Naziv;
	/* Objekt za cuvanje jedinstvene oznake predmeta */
	private int ID;

    /* Konstruktor objekta */
	public Predmeti( String naziv, int id )
	{
		Naziv = naziv;
		ID = id;
	}

    /* Vrati ime/naziv predmeta */
	public String getNaziv()
	{
		return Naziv;
	}

    /* Postavi ime/naziv predmeta */
	public void setNaziv( String naziv )
	{
		Naziv = naziv;
	}

    /* Vrati jedinstvenu oznaku predmeta */
	public int getID()
	{
		return ID;
	}

    /* Postavi jedinstvenu oznaku predmeta */
	public void setID( int id )
	{
		ID = id;
	}
}
