/*
 * Chooses the first TLS spec, at or after nextIndex, that the socket is compatible with, moves
 * nextIndex past it so a retry resumes after it, and records in hasFallbackSupport whether a later
 * compatible spec exists. The chosen spec's cipher suites and protocols are intersected with the
 * socket's enabled ones, TLS_FALLBACK_SCSV is appended on a fallback attempt when supported, and
 * the result is set on the socket. When no spec fits, an UnknownServiceException lists isFallback,
 * the specs and the socket's enabled protocols.
 */
package unnamed;

import java.net.UnknownServiceException;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLSocket;

/**
 * Picks the next spec from the list that the socket is compatible with and applies it to the
 * socket, recording whether a later compatible spec remains for a fallback attempt.
 */
public final class ConnectionSpecSelector {
	public int nextIndex;
	public boolean hasFallbackSupport;
	public boolean isFallback;
	public final List specs;

	public final TlsSpec selectSpec(SSLSocket sslSocket) throws UnknownServiceException {
		// Example: with specs A, B, C, nextIndex 0, A incompatible and B compatible, nextIndex
		// becomes 2; nextIndex is left unchanged when nothing matches.
		int i = this.nextIndex;
		List specs = this.specs;
		int size = specs.size();
		TlsSpec connectionSpec;
		while (true) {
			if (i >= size) {
				connectionSpec = null;
				break;
			}
			connectionSpec = (TlsSpec) specs.get(i);
			if (connectionSpec.isCompatible(sslSocket)) {
				this.nextIndex = i + 1;
				break;
			}
			i++;
		}

		if (connectionSpec != null) {
			int laterIndex = this.nextIndex;
			int size2 = specs.size();
			boolean hasLaterSpec = false;
			// The scan starts just after the chosen spec, so with C compatible hasFallbackSupport
			// becomes true, and with no later match it becomes false.
			for (; laterIndex < size2; laterIndex++) {
				if (((TlsSpec) specs.get(laterIndex)).isCompatible(sslSocket)) {
					hasLaterSpec = true;
					break;
				}
			}
			this.hasFallbackSupport = hasLaterSpec;
			boolean isFallback = this.isFallback;
			String[] specProtocols = connectionSpec.protocols;
			String[] specCipherSuites = connectionSpec.cipherSuites;

			String[] enabledCipherSuites;
			if (specCipherSuites != null) {
				String[] socketCipherSuites = sslSocket.getEnabledCipherSuites();
				// getClass dereferences the array, so a null from the socket fails here with
				// NullPointerException; the same holds for the other getClass calls.
				socketCipherSuites.getClass();
				enabledCipherSuites = CommonUtil.intersect(socketCipherSuites, specCipherSuites, CipherSuites.ORDER_BY_NAME);
			} else {
				enabledCipherSuites = sslSocket.getEnabledCipherSuites();
				/* No cipher suite constraints */
			}

			String[] enabledProtocols;
			if (specProtocols != null) {
				String[] socketProtocols = sslSocket.getEnabledProtocols();
				socketProtocols.getClass();
				enabledProtocols = CommonUtil.intersect(socketProtocols, specProtocols, Comparators.NATURAL_ORDER);
			} else {
				enabledProtocols = sslSocket.getEnabledProtocols();
				/* No protocol constraints */
			}

			String[] supportedCipherSuites = sslSocket.getSupportedCipherSuites();
			supportedCipherSuites.getClass();
			NameComparator comparator = CipherSuites.ORDER_BY_NAME;
			byte[] emptyBytes = CommonUtil.EMPTY_BYTES;
			String str = "TLS_FALLBACK_SCSV";
			int length = supportedCipherSuites.length;
			int fallbackIndex = 0;
			// Linear search of the supported suites by name comparison; fallbackIndex ends at -1
			// when the socket does not support the signalling suite.
			while (true) {
				if (fallbackIndex >= length) {
					fallbackIndex = -1;
					break;
				} else if (comparator.compare(supportedCipherSuites[fallbackIndex], str) == 0) {
					break;
				} else {
					fallbackIndex++;
				}
			}

			if (isFallback && fallbackIndex != -1) {
				enabledCipherSuites.getClass();
				String fallbackSuite = supportedCipherSuites[fallbackIndex];
				fallbackSuite.getClass();
				// The socket's own spelling of the suite is appended after the intersected suites,
				// so 5 enabled suites become 6 with it last.
				enabledCipherSuites = Arrays.copyOf(enabledCipherSuites, enabledCipherSuites.length + 1);
				enabledCipherSuites[enabledCipherSuites.length - 1] = fallbackSuite;
			}

			// The builder starts from the chosen spec's fields and then overwrites the suites and
			// protocols with copies of the computed arrays.
			TlsSpecBuilder builder = new TlsSpecBuilder(0);
			builder.tls = connectionSpec.tls;
			builder.cipherSuites = specCipherSuites;
			builder.protocols = specProtocols;
			builder.tlsExtensions = connectionSpec.tlsExtensions;
			enabledCipherSuites.getClass();
			builder.setCipherSuites(Arrays.copyOf(enabledCipherSuites, enabledCipherSuites.length));
			enabledProtocols.getClass();
			builder.setProtocols(Arrays.copyOf(enabledProtocols, enabledProtocols.length));

			TlsSpec applied = builder.build();
			// Each list is set on the socket only when the built spec exposes it; the caller
			// receives the unmodified list entry, not the built spec.
			if (applied.protocolList() != null) {
				sslSocket.setEnabledProtocols(applied.protocols);
			}
			if (applied.cipherSuiteList() != null) {
				sslSocket.setEnabledCipherSuites(applied.cipherSuites);
			}

			return connectionSpec;
		}
		boolean isFallback = this.isFallback;
		StringBuilder protocols = new StringBuilder();
		protocols.append("Unable to find acceptable protocols. isFallback=");
		protocols.append(isFallback);
		protocols.append(", modes=");
		protocols.append(String.valueOf(specs));
		protocols.append(", supported protocols=");
		String[] enabledProtocols2 = sslSocket.getEnabledProtocols();
		enabledProtocols2.getClass();
		String arrays = Arrays.toString(enabledProtocols2);
		arrays.getClass();
		protocols.append(arrays);

		throw new UnknownServiceException(protocols.toString());
	}

	public ConnectionSpecSelector(List list) {
		this.specs = list;
	}
}
