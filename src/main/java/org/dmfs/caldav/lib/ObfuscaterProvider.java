package org.dmfs.caldav.lib;

import org.dmfs.android.authenticator.obfuscation.AesObfuscater;
import org.dmfs.android.authenticator.obfuscation.ObfuscaterFactory;

public final class ObfuscaterProvider implements ObfuscaterFactory {

	@Override
	public final Class getObfuscaterClass() {
		return AesObfuscater.class;
	}
}
