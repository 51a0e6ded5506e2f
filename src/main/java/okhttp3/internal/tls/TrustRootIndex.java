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
  public abstract X509Certificate a(X509Certificate caCertificate);

  public static TrustRootIndex a(X509TrustManager trustManager) {
    Method findByIssuerAndSignatureMethod;
    try {
      findByIssuerAndSignatureMethod = trustManager.getClass().getDeclaredMethod(
          "findTrustAnchorByIssuerAndSignature", X509Certificate.class);
      findByIssuerAndSignatureMethod.setAccessible(true);
    } catch (NoSuchMethodException e) {
      return new BasicTrustRootIndex(trustManager.getAcceptedIssuers());
    }
    return new AndroidTrustRootIndex(trustManager, findByIssuerAndSignatureMethod);
  }

  static final class AndroidTrustRootIndex extends TrustRootIndex {
    private final X509TrustManager a;
    private final Method b;

    AndroidTrustRootIndex(X509TrustManager trustManager, Method findByIssuerAndSignatureMethod) {
      this.b = findByIssuerAndSignatureMethod;
      this.a = trustManager;
    }

    @Override public final X509Certificate a(X509Certificate caCertificate) {
      try {
        TrustAnchor trustAnchor = (TrustAnchor) b.invoke(
            a, caCertificate);
        return trustAnchor != null
            ? trustAnchor.getTrustedCert()
            : null;
      } catch (IllegalAccessException e) {
        throw new AssertionError();
      } catch (InvocationTargetException e) {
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
      return a.equals(that.a) &&
          b.equals(that.b);
    }

    @Override public final int hashCode() {
      return a.hashCode() + 31 * b.hashCode();
    }
  }

  static final class BasicTrustRootIndex extends TrustRootIndex {
    private final Map<X500Principal, Set<X509Certificate>> a;

    /** Creates an index from the CA certificates array returned by the trust manager. */
    public BasicTrustRootIndex(X509Certificate... caCertificates) {
      a = new LinkedHashMap<>();
      for (X509Certificate caCert : caCertificates) {
        X500Principal subject = caCert.getSubjectX500Principal();
        Set<X509Certificate> subjectCaCerts = a.get(subject);
        if (subjectCaCerts == null) {
          subjectCaCerts = new LinkedHashSet<>(1);
          a.put(subject, subjectCaCerts);
        }
        subjectCaCerts.add(caCert);
      }
    }

    @Override public final X509Certificate a(X509Certificate cert) {
      X500Principal issuer = cert.getIssuerX500Principal();

      // Check all certificates issued by this subject for a signature match.
      Set<X509Certificate> subjectCaCerts = a.get(issuer);
      if (subjectCaCerts == null) return null;
      for (X509Certificate caCert : subjectCaCerts) {
        PublicKey publicKey = caCert.getPublicKey();
        try {
          cert.verify(publicKey);
          return caCert;
        } catch (Exception ignored) {
        }
      }

      return null;
    }

    @Override public final boolean equals(Object other) {
      return other == this || (other instanceof BasicTrustRootIndex
          && ((BasicTrustRootIndex) other).a.equals(a));
    }

    @Override public final int hashCode() {
      return a.hashCode();
    }
  }
}
