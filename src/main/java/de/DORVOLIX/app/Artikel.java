/*
 * Holds one article row as plain strings. The constructor stores each argument unchanged in the
 * field at the same position.
 */
package de.DORVOLIX.app;

public class Artikel {
	public String w;
	public String nr;
	public String bez;
	public String inh;
	public String va;
	public String vk;
	String vka;
	String kzakt;
	String kzpf;
	public String ihs;
	String pi;
	String ord;
	String ab;
	String bm;
	
	/**
	 * Nothing is checked or trimmed here. The list adapter calls equals or contains on w, ord,
	 * kzakt, kzpf, inh, pi, ihs, ab and bm, so none of those may be null.
	 */
	public Artikel(
			String mw, 
			String mnr,
			String mbez,
			String minh,
			String mva,
			String mvk, 
			String mvka,
			String mkzakt,
			String mkzpf,
			String mihs,
			String mpi,
			String mord,
			String mab,
			String mbm) {
		this.w = mw;
		this.nr = mnr;
		this.bez = mbez;
		this.inh = minh;
		this.va = mva;
		this.vk = mvk;
		this.vka = mvka;
		this.kzakt = mkzakt;
		this.kzpf = mkzpf;
		this.ihs = mihs;
		this.pi = mpi;
		this.ord = mord;
		this.ab = mab;
		this.bm = mbm;
	}
	
}
