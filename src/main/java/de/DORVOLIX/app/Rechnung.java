/*
 * Holds one record of thirteen string values, which the constructor stores in parameter order.
 * Only kdnr, nr, datum and text are public; the rest are visible within the package.
 */
package de.DORVOLIX.app;

public class Rechnung {
	public String kdnr;
	String herkunft;
	public String nr;
	String anr;
	public String datum;
	String zeit;
	String abhzuf;
	String zahlart;
	String netto;
	String brutto;
	String buchdatum;
	String mahnst;
	public String text;
	
	/**
	 * Values are kept exactly as passed, with no parsing or null checks.
	 */
	public Rechnung(
			String mkdnr, 
			String mherkunft,
			String mnr,
			String manr,
			String mdatum,
			String mzeit, 
			String mabhzuf,
			String mzahlart,
			String mnetto,
			String mbrutto,
			String mbuchdatum,
			String mmahnst,
			String mtext) {
		this.kdnr = mkdnr;
		this.herkunft = mherkunft;
		this.nr = mnr;
		this.anr = manr;
		this.datum = mdatum;
		this.zeit = mzeit;
		this.abhzuf = mabhzuf;
		this.zahlart = mzahlart;
		this.netto = mnetto;
		this.brutto = mbrutto;
		this.buchdatum = mbuchdatum;
		this.mahnst = mmahnst;
		this.text = mtext;
	}
	
}
