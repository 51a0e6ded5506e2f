/*
 * Finds which of a trust manager's root certificates issued and signed a given certificate. The
 * static get method picks one of two strategies: if the trust manager's own class declares a
 * findTrustAnchorByIssuerAndSignature method, each lookup calls it by reflection; otherwise the
 * accepted issuers are copied into an index keyed by subject name and checked by signature. Both
 * strategies define equals and hashCode over what they were built from.
 */
package okhttp3.internal.tls;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.PublicKey;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

public abstract class TrustRootIndex {
  public abstract X509Certificate findByIssuerAndSignature(X509Certificate caCertificate);

  public static TrustRootIndex get(X509TrustManager trustManager) {
    Method findByIssuerAndSignatureMethod;
    try {
      // getDeclaredMethod sees only methods declared on this exact class, not inherited ones, so a
      // subclass of such a trust manager falls back to the basic index.
      findByIssuerAndSignatureMethod = trustManager.getClass().getDeclaredMethod(
          "findTrustAnchorByIssuerAndSignature", X509Certificate.class);
      // Made accessible once here so that every later invoke can reach a non-public method.
      findByIssuerAndSignatureMethod.setAccessible(true);
    } catch (NoSuchMethodException e) {
      return new BasicTrustRootIndex(trustManager.getAcceptedIssuers());
    }
    return new AndroidTrustRootIndex(trustManager, findByIssuerAndSignatureMethod);
  }

  static final class AndroidTrustRootIndex extends TrustRootIndex {
    private final X509TrustManager trustManager;
    private final Method findByIssuerAndSignatureMethod;

    AndroidTrustRootIndex(X509TrustManager trustManager, Method findByIssuerAndSignatureMethod) {
      this.findByIssuerAndSignatureMethod = findByIssuerAndSignatureMethod;
      this.trustManager = trustManager;
    }

    @Override public final X509Certificate findByIssuerAndSignature(X509Certificate caCertificate) {
      try {
        TrustAnchor trustAnchor = (TrustAnchor) findByIssuerAndSignatureMethod.invoke(
            trustManager, caCertificate);
        // A null anchor means the trust manager knows no root for this certificate.
        return trustAnchor != null
            ? trustAnchor.getTrustedCert()
            : null;
      } catch (IllegalAccessException e) {
        // This cannot happen once setAccessible(true) succeeded in get, so it is treated as an
        // internal error.
        throw new AssertionError();
      } catch (InvocationTargetException e) {
        // An exception thrown inside the reflected method is reported as no match instead of being
        // passed on.
        return null;
      }
    }

    @Override public final boolean equals(Object obj) {
      if (obj == this) {
        return true;
      }
      if (!(obj instanceof AndroidTrustRootIndex)) {
        return false;
      }
      AndroidTrustRootIndex that = (AndroidTrustRootIndex) obj;
      return trustManager.equals(that.trustManager) &&
          findByIssuerAndSignatureMethod.equals(that.findByIssuerAndSignatureMethod);
    }

    @Override public final int hashCode() {
      return trustManager.hashCode() + 31 * findByIssuerAndSignatureMethod.hashCode();
    }
  }

  static final class BasicTrustRootIndex extends TrustRootIndex {
    private final Map<X500Principal, Set<X509Certificate>> subjectToCaCerts;

    /** Creates an index from the CA certificates array returned by the trust manager. */
    public BasicTrustRootIndex(X509Certificate... caCertificates) {
      // The ordered map and set keep the trust manager's order, so candidates are tried in that
      // order; a certificate listed twice collapses into one set entry.
      subjectToCaCerts = new LinkedHashMap<>();
      for (X509Certificate caCert : caCertificates) {
        X500Principal subject = caCert.getSubjectX500Principal();
        Set<X509Certificate> subjectCaCerts = subjectToCaCerts.get(subject);
        if (subjectCaCerts == null) {
          subjectCaCerts = new LinkedHashSet<>(1);
          subjectToCaCerts.put(subject, subjectCaCerts);
        }
        subjectCaCerts.add(caCert);
      }
    }

    @Override public final X509Certificate findByIssuerAndSignature(X509Certificate cert) {
      // Only roots whose subject equals this certificate's issuer can have signed it, so the
      // issuer name selects the candidates.
      X500Principal issuer = cert.getIssuerX500Principal();

      // Check all certificates issued by this subject for a signature match.
      Set<X509Certificate> subjectCaCerts = subjectToCaCerts.get(issuer);
      if (subjectCaCerts == null) return null;
      for (X509Certificate caCert : subjectCaCerts) {
        PublicKey publicKey = caCert.getPublicKey();
        try {
          // verify throws on a wrong key or bad signature, and any exception just moves on to the
          // next candidate. For example, if two roots share one subject name with different keys
          // and the first key fails, the second is tried, and the first root that verifies is
          // returned.
          cert.verify(publicKey);
          return caCert;
        } catch (Exception ignored) {
        }
      }

      return null;
    }

    @Override public final boolean equals(Object other) {
      // Map and set equality ignore order, so two indexes built from the same certificates in a
      // different order are equal.
      return other == this || (other instanceof BasicTrustRootIndex
          && ((BasicTrustRootIndex) other).subjectToCaCerts.equals(subjectToCaCerts));
    }

    @Override public final int hashCode() {
      return subjectToCaCerts.hashCode();
    }
  }
}
