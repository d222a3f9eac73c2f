// Stand-in for the Android for Cars App Library (not served by any registry reached here); Android Auto itself is the host.
// A host is let in when the validator allows all, or when its uid holds the package it names and that package is
// allow-listed with the SHA-256 digest of one of its signing certificates.
package androidx.car.app.validation;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import androidx.car.app.HostInfo;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class HostValidator {
	public static final HostValidator ALLOW_ALL_HOSTS_VALIDATOR = new HostValidator(null, null);
	private final Context context;
	private final Map<String, List<String>> allowedHosts;
	private HostValidator(Context context, Map<String, List<String>> allowedHosts) { this.context = context; this.allowedHosts = allowedHosts; }

	public boolean isValidHost(HostInfo host) {
		if (allowedHosts == null) return true;
		List<String> digests = allowedHosts.get(host.getPackageName());
		PackageManager pm = context.getPackageManager();
		String[] packages = pm.getPackagesForUid(host.getUid());
		if (digests == null || packages == null || !Arrays.asList(packages).contains(host.getPackageName())) return false;
		try {
			for (Signature s : pm.getPackageInfo(host.getPackageName(), PackageManager.GET_SIGNATURES).signatures) {
				StringBuilder hex = new StringBuilder();
				for (byte b : MessageDigest.getInstance("SHA-256").digest(s.toByteArray())) hex.append(String.format("%02x", b));
				if (digests.contains(hex.toString())) return true;
			}
		} catch (Exception e) { }
		return false;
	}

	public static final class Builder {
		private final Context context;
		private final Map<String, List<String>> allowedHosts = new HashMap<>();
		public Builder(Context context) { this.context = context; }
		/** digest: SHA-256 of the host's certificate in hexadecimal, with or without colons. */
		public Builder addAllowedHost(String packageName, String digest) {
			allowedHosts.computeIfAbsent(packageName, p -> new ArrayList<>()).add(digest.replace(":", "").toLowerCase());
			return this;
		}
		public HostValidator build() { return new HostValidator(context, allowedHosts); }
	}
}
