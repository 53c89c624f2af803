/*
 * Exposes typed getters over the SDK settings store, each reading one SettingKey and returning its
 * stored value. The getter's return type follows the key's type parameter. Several getters differ
 * only by return type, and their keys differ only by letter case, such as ca and cA, so the getter
 * names do not identify keys uniquely. The store is fetched once per instance and queried on each
 * call.
 */
package com.applovin.impl.sdk.task;

import com.applovin.sdk.AppLovinSdk;

public class SdkSettings {
	/**
	 * Only the store reference is kept here, and each getter queries it on every call.
	 */
	private final SettingsStore settings;

	public SdkSettings( SdkCore sdk ) {
		// A null sdk throws NullPointerException here.
		this.settings = sdk.getSettingsStore();
	}

	/**
	 * Throws ClassCastException unless the given AppLovinSdk is an SdkCore.
	 */
	public SdkSettings( AppLovinSdk sdk ) {
		// A null sdk passes the cast and then throws NullPointerException on the method call.
		this.settings = ( (SdkCore) sdk ).getSettingsStore();
	}

	/**
	 * Reads bW, which is a separate key from bw, the one getBooleanBW reads.
	 */
	public String getStringBW() {
		return settings.get( SettingKeys.bW );
	}

	/**
	 * Reads ca, whereas getBooleanCA reads the separate key cA.
	 */
	public int getIntCA() {
		return settings.get( SettingKeys.ca );
	}

	/**
	 * Reads cb, whereas getStringCB reads cB.
	 */
	public int getIntCB() {
		return settings.get( SettingKeys.cb );
	}

	/**
	 * Reads ci, whereas getLongCI reads cI.
	 */
	public boolean getBooleanCI() {
		return settings.get( SettingKeys.ci );
	}

	public boolean getBooleanCJ() {
		return settings.get( SettingKeys.cj );
	}

	public boolean getBooleanDV() {
		return settings.get( SettingKeys.dv );
	}

	public boolean getBooleanCF() {
		return settings.get( SettingKeys.cf );
	}

	public boolean getBooleanAF() {
		return settings.get( SettingKeys.af );
	}

	public boolean getBooleanAK() {
		return settings.get( SettingKeys.ak );
	}

	/**
	 * Reads ck, whereas getIntCK reads cK.
	 */
	public boolean getBooleanCK() {
		return settings.get( SettingKeys.ck );
	}

	/**
	 * Reads cl, whereas getIntCL reads cL.
	 */
	public boolean getBooleanCL() {
		return settings.get( SettingKeys.cl );
	}

	public long getLongCU() {
		return settings.get( SettingKeys.cu );
	}

	public boolean getBooleanCW() {
		return settings.get( SettingKeys.cw );
	}

	public boolean getBooleanCX() {
		return settings.get( SettingKeys.cx );
	}

	public boolean getBooleanCA() {
		return settings.get( SettingKeys.cA );
	}

	public String getStringCB() {
		return settings.get( SettingKeys.cB );
	}

	public long getLongCE() {
		return settings.get( SettingKeys.cE );
	}

	public long getLongCI() {
		return settings.get( SettingKeys.cI );
	}

	public int getIntCJ() {
		return settings.get( SettingKeys.cJ );
	}

	public int getIntCK() {
		return settings.get( SettingKeys.cK );
	}

	public int getIntCL() {
		return settings.get( SettingKeys.cL );
	}

	public boolean getBooleanCM() {
		return settings.get( SettingKeys.cM );
	}

	/**
	 * Reads cN, whereas getBooleanCN reads cn.
	 */
	public int getIntCN() {
		return settings.get( SettingKeys.cN );
	}

	/**
	 * Reads dB, whereas getBooleanDB reads db.
	 */
	public String getStringDB() {
		return settings.get( SettingKeys.dB );
	}

	/**
	 * Reads dC, whereas getBooleanDC reads dc.
	 */
	public String getStringDC() {
		return settings.get( SettingKeys.dC );
	}

	/**
	 * Reads dA, whereas getBooleanDA reads da.
	 */
	public int getIntDA() {
		return settings.get( SettingKeys.dA );
	}

	public boolean getBooleanS() {
		return settings.get( SettingKeys.S );
	}

	/**
	 * Reads dD, whereas getBooleanDD reads dd.
	 */
	public long getLongDD() {
		return settings.get( SettingKeys.dD );
	}

	public String getStringDE() {
		return settings.get( SettingKeys.dE );
	}

	public String getStringDF() {
		return settings.get( SettingKeys.dF );
	}

	public boolean getBooleanDG() {
		return settings.get( SettingKeys.dG );
	}

	public long getLongCD() {
		return settings.get( SettingKeys.cD );
	}

	public long getLongCO() {
		return settings.get( SettingKeys.cO );
	}

	public int getIntCP() {
		return settings.get( SettingKeys.cP );
	}

	public int getIntCQ() {
		return settings.get( SettingKeys.cQ );
	}

	public boolean getBooleanCR() {
		return settings.get( SettingKeys.cR );
	}

	public boolean getBooleanCS() {
		return settings.get( SettingKeys.cS );
	}

	public boolean getBooleanCN() {
		return settings.get( SettingKeys.cn );
	}

	public boolean getBooleanDA() {
		return settings.get( SettingKeys.da );
	}

	public boolean getBooleanDB() {
		return settings.get( SettingKeys.db );
	}

	public boolean getBooleanDC() {
		return settings.get( SettingKeys.dc );
	}

	public boolean getBooleanDD() {
		return settings.get( SettingKeys.dd );
	}

	/**
	 * Reads the same key dd as getBooleanDD, so both return the same stored value.
	 */
	public boolean getBooleanDDAlt() {
		return settings.get( SettingKeys.dd );
	}

	public boolean getBooleanDH() {
		return settings.get( SettingKeys.dh );
	}

	public boolean getBooleanDT() {
		return settings.get( SettingKeys.dt );
	}

	public boolean getBooleanAU() {
		return settings.get( SettingKeys.aU );
	}

	public boolean getBooleanAV() {
		return settings.get( SettingKeys.aV );
	}

	public int getIntT() {
		return settings.get( SettingKeys.T );
	}

	public int getIntBQ() {
		return settings.get( SettingKeys.bq );
	}

	public int getIntBR() {
		return settings.get( SettingKeys.br );
	}

	public int getIntBS() {
		return settings.get( SettingKeys.bs );
	}

	/**
	 * Reads bp, whereas getBooleanBP2 reads bP.
	 */
	public boolean getBooleanBP() {
		return settings.get( SettingKeys.bp );
	}

	public boolean getBooleanU() {
		return settings.get( SettingKeys.U );
	}

	public boolean getBooleanAP() {
		return settings.get( SettingKeys.aP );
	}

	public int getIntAW() {
		return settings.get( SettingKeys.aW );
	}

	public boolean getBooleanAX() {
		return settings.get( SettingKeys.aX );
	}

	public boolean getBooleanBW() {
		return settings.get( SettingKeys.bw );
	}

	public int getIntBX() {
		return settings.get( SettingKeys.bx );
	}

	public int getIntBY() {
		return settings.get( SettingKeys.by );
	}

	public boolean getBooleanBD() {
		return settings.get( SettingKeys.bD );
	}

	public boolean getBooleanBF() {
		return settings.get( SettingKeys.bF );
	}

	public boolean getBooleanBG() {
		return settings.get( SettingKeys.bG );
	}

	public int getIntBH() {
		return settings.get( SettingKeys.bH );
	}

	public int getIntBJ() {
		return settings.get( SettingKeys.bJ );
	}

	public int getIntBI() {
		return settings.get( SettingKeys.bI );
	}

	public boolean getBooleanBM() {
		return settings.get( SettingKeys.bM );
	}

	public boolean getBooleanBN() {
		return settings.get( SettingKeys.bN );
	}

	public boolean getBooleanBO() {
		return settings.get( SettingKeys.bO );
	}

	public boolean getBooleanBP2() {
		return settings.get( SettingKeys.bP );
	}

	public boolean getBooleanBV() {
		return settings.get( SettingKeys.bV );
	}
}
