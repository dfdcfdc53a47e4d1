package net.selvelio.oracle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

final class DeviceIdentity {
  final PrivateKey key;
  final X509Certificate certificate;
  final String fingerprint;

  DeviceIdentity(byte[] pkcs8Key, byte[] derCertificate) throws Exception {
    key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pkcs8Key));
    certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
        .generateCertificate(new ByteArrayInputStream(derCertificate));
    certificate.checkValidity();
    certificate.verify(certificate.getPublicKey());
    if (certificate.getBasicConstraints() != -1
        || !certificate.getIssuerX500Principal().equals(certificate.getSubjectX500Principal())
        || ((RSAPublicKey) certificate.getPublicKey()).getModulus().bitLength() != 3072)
      throw new GeneralSecurityException("Invalid device identity");
    fingerprint = hex(MessageDigest.getInstance("SHA-256")
        .digest(certificate.getEncoded())).toUpperCase(Locale.ROOT);
    // The stored private key must produce signatures the certificate's public key accepts.
    Signature proof = Signature.getInstance("SHA256withRSA");
    proof.initVerify(certificate);
    proof.update(new byte[] { 1 });
    if (!proof.verify(signBytes(new byte[] { 1 }))) {
      throw new GeneralSecurityException("Identity key mismatch");
    }
  }

  static DeviceIdentity generate() throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(3072);
    KeyPair pair = generator.generateKeyPair();
    byte[] algorithm = seq(new byte[] { 6, 9, 42, -122, 72, -122, -9, 13, 1, 1, 11 }, new byte[] { 5, 0 });
    byte[] name = seq(der(49, seq(new byte[] { 6, 3, 85, 4, 3 },
        der(12, "Selvelio Oracle Android".getBytes(StandardCharsets.UTF_8)))));
    SimpleDateFormat formatter = new SimpleDateFormat("yyMMddHHmmss'Z'", Locale.ROOT);
    formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
    long now = System.currentTimeMillis();
    byte[] validity = seq(
        der(23, formatter.format(new Date(now - 86_400_000L)).getBytes(StandardCharsets.US_ASCII)),
        der(23, formatter.format(new Date(now + 63_072_000_000L))
            .getBytes(StandardCharsets.US_ASCII))
    );
    byte[] serial = new BigInteger(127, new SecureRandom()).add(BigInteger.ONE).toByteArray();
    // Self-signed certificate: the subject also serves as the issuer.
    byte[] tbs = seq(
        der(160, der(2, new byte[] { 2 })),
        der(2, serial),
        algorithm,
        name,
        validity,
        name,
        pair.getPublic().getEncoded()
    );
    Signature signature = Signature.getInstance("SHA256withRSA");
    signature.initSign(pair.getPrivate());
    signature.update(tbs);
    byte[] certificate = seq(tbs, algorithm, der(3, join(new byte[] { 0 }, signature.sign())));
    return new DeviceIdentity(pair.getPrivate().getEncoded(), certificate);
  }

  byte[] signBytes(byte[] message) throws Exception {
    Signature signature = Signature.getInstance("SHA256withRSA");
    signature.initSign(key);
    signature.update(message);
    return signature.sign();
  }

  String sign(String payload) throws Exception {
    return Base64.getEncoder().encodeToString(signBytes(payload.getBytes(StandardCharsets.UTF_8)));
  }

  String certificateBase64() throws Exception {
    return Base64.getEncoder().encodeToString(certificate.getEncoded());
  }

  String decryptGrant(String encrypted) throws Exception {
    Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
    cipher.init(Cipher.DECRYPT_MODE, key, new OAEPParameterSpec("SHA-256", "MGF1",
        MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
    byte[] grant = cipher.doFinal(Base64.getDecoder().decode(encrypted));
    if (grant.length != 32) throw new GeneralSecurityException("Invalid account grant");
    return hex(grant);
  }

  private static byte[] seq(byte[]... parts) throws Exception {
    return der(48, join(parts));
  }

  private static byte[] join(byte[]... parts) throws Exception {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    for (byte[] part : parts) output.write(part);
    return output.toByteArray();
  }

  // DER tag-length-value encoding; lengths of 128 and above use the long form.
  private static byte[] der(int tag, byte[] value) throws Exception {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    output.write(tag);
    int length = value.length;
    if (length < 128) {
      output.write(length);
    } else {
      int bytes = length > 0xFFFF ? 3 : length > 0xFF ? 2 : 1;
      output.write(0x80 | bytes);
      for (int index = bytes - 1; index >= 0; --index)
        output.write(length >>> (index * 8));
    }
    output.write(value);
    return output.toByteArray();
  }

  static String hex(byte[] bytes) {
    StringBuilder output = new StringBuilder();
    for (byte value : bytes)
      output.append(String.format(Locale.ROOT, "%02x", value & 255));
    return output.toString();
  }
}
