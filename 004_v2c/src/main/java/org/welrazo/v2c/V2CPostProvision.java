/*
 * Pairs a provision string with a long date, set by the constructor and read through
 * package-private getters.
 */
package org.welrazo.v2c;

public class V2CPostProvision {
	String sProvision;
	long ltDate;

	public
	V2CPostProvision(String sProvision, long ltDate) {
		this.sProvision = sProvision;
		this.ltDate = ltDate;
	}

	String
	getProvisions() {return sProvision;}

	long
	getDate() {return ltDate;}
}
