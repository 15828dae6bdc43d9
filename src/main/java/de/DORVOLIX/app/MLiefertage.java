/*
 * Pairs a zufuhrtage value with an ldatum value, both strings.
 */
package de.DORVOLIX.app;

public class MLiefertage {
	public String zufuhrtage;
	public String ldatum;
	
	public MLiefertage(
			String mzufuhrtage, 
			String mldatum) {
		this.zufuhrtage = mzufuhrtage;
		this.ldatum = mldatum;
	}
}
