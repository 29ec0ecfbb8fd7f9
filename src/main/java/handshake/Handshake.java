/*
 * Holds what a TLS handshake settled: protocol version, cipher suite, and the peer's and local
 * certificate chains. get reads these from an SSLSession, failing on a missing suite or protocol
 * and turning absent certificate arrays into empty lists. create builds one from given values
 * after null checks on version and suite. Both wrap certificate lists with Util.immutableList, and
 * equality and hashing cover all four fields.
 */
package handshake;

import okhttp3.CipherSuite;
import okhttp3.TlsVersion;
import okhttp3.internal.Util;

import java.security.cert.Certificate;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

/** Handshake。 */
public final class Handshake {
  public final TlsVersion tlsVersion;
  public final CipherSuite cipherSuite;
  public final List<Certificate> peerCertificates;
  public final List<Certificate> localCertificates;

  /**
   * Stores the arguments as given, with no null checks or list wrapping; get and create add those.
   */
  public Handshake(TlsVersion tlsVersion, CipherSuite cipherSuite, List<Certificate> peerCertificates,
      List<Certificate> localCertificates) {
    this.tlsVersion = tlsVersion;
    this.cipherSuite = cipherSuite;
    this.peerCertificates = peerCertificates;
    this.localCertificates = localCertificates;
  }

  /** 通过SSLSession获取到Handshake实例。 */
  public static Handshake get(SSLSession session) {
    String cipherSuiteString = session.getCipherSuite();
    // A null suite or a null protocol raises IllegalStateException, so no instance is built from a
    // session missing either.
    if (cipherSuiteString == null) throw new IllegalStateException("cipherSuite == null");
    CipherSuite cipherSuite = CipherSuite.forJavaName(cipherSuiteString);

    String protocolString = session.getProtocol();
    if (protocolString == null) throw new IllegalStateException("tlsVersion == null");
    TlsVersion tlsVersion =
        TlsVersion.forJavaName(protocolString);

    Certificate[] peerCertificates;
    // An unverified peer counts as having no certificates instead of failing the call.
    try {
      peerCertificates = session.getPeerCertificates();
    } catch (SSLPeerUnverifiedException ignored) {
      peerCertificates = null;
    }
    List<Certificate> peerCertificatesList = peerCertificates != null
        ? Util.immutableList(peerCertificates)
        : Collections.<Certificate>emptyList();

    // SSLSession returns null when no local certificates were sent, which becomes an empty list.
    Certificate[] localCertificates = session.getLocalCertificates();
    List<Certificate> localCertificatesList = localCertificates != null
        ? Util.immutableList(localCertificates)
        : Collections.<Certificate>emptyList();

    return new Handshake(tlsVersion, cipherSuite, peerCertificatesList,
        localCertificatesList);
  }

  public static Handshake create(TlsVersion tlsVersion, CipherSuite cipherSuite,
                                 List<Certificate> peerCertificates, List<Certificate> localCertificates) {
    // These raise NullPointerException; the certificate lists go straight to Util.immutableList.
    if (tlsVersion == null) throw new NullPointerException("tlsVersion == null");
    if (cipherSuite == null) throw new NullPointerException("cipherSuite == null");

    return new Handshake(tlsVersion, cipherSuite, Util.immutableList(peerCertificates),
        Util.immutableList(localCertificates));
  }

  public TlsVersion getTlsVersion() {
    return tlsVersion;
  }

  public CipherSuite getCipherSuite() {
    return cipherSuite;
  }

  public List<Certificate> getPeerCertificates() {
    return peerCertificates;
  }

  public List<Certificate> getLocalCertificates() {
    return localCertificates;
  }

  @Override public boolean equals(Object o) {
    if (!(o instanceof Handshake)) return false;
    Handshake that = (Handshake) o;
    // Certificate lists compare with List.equals, so the same certificates in another order are
    // unequal.
    return this.tlsVersion.equals(that.tlsVersion)
        && this.cipherSuite.equals(that.cipherSuite)
        && this.peerCertificates.equals(that.peerCertificates)
        && this.localCertificates.equals(that.localCertificates);
  }

  @Override public int hashCode() {
    // Each field folds in as 31 * result + hash starting from 17, so after the version the result
    // is 527 plus its hash, and field order changes the value.
    int result = 17;
    result = 31 * result + tlsVersion.hashCode();
    result = 31 * result + cipherSuite.hashCode();
    result = 31 * result + peerCertificates.hashCode();
    result = 31 * result + localCertificates.hashCode();
    return result;
  }
}
