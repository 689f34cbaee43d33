/*
 * Holds a question's text, ID, selected state and ordinal, and orders questions by that ordinal so
 * Form7 can sort copies before listing the selected ones.
 */
package com.miberix.provjera;

public class Pitanja implements Comparable<Pitanja>
{
	private String Naziv;
	private int ID;
	private boolean Odabrano;
	int RedniBroj;

	public Pitanja( String naziv, int id, boolean odabrano, int rednibroj )
	{
		Naziv = naziv;
		ID = id;
		Odabrano = odabrano;
		RedniBroj = rednibroj;
	}

	public String getNaziv()
	{
		return Naziv;
	}

	public void setNaziv( String naziv )
	{
		Naziv = naziv;
	}

	public int getID()
	{
		return ID;
	}

	public void setID( int id )
	{
		ID = id;
	}

	public boolean getOdabrano()
	{
		return Odabrano;
	}

	public void setOdabrano( boolean odabrano )
	{
		Odabrano = odabrano;
	}

	public int getRB()
	{
		return RedniBroj;
	}

	public void setRB( int rb )
	{
		RedniBroj = rb;
	}

	@Override
	public int compareTo( Pitanja comparePitanja ) 
	{
		// Subtraction gives ascending order by ordinal: RB 2 against RB 5 returns -3.
		int compareBroj = comparePitanja.getRB();
		return getRB() - compareBroj;
	}
}
