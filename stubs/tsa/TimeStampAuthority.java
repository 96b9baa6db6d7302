/*
 * Stand-in for a time-stamping authority (TSA), a server that cannot be had here: an RFC 3161
 * server over HTTP on 127.0.0.1, at a free port, signing with a key and a certificate (critical
 * extended key usage timeStamping) made when it starts. BouncyCastle's TimeStampResponseGenerator
 * checks each request as a real TSA does and answers a bad one with a rejection.
 */
package tsa;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.bouncycastle.x509.X509V3CertificateGenerator;

public class TimeStampAuthority {

	private final HttpServer server;
	private final TimeStampResponseGenerator generator;
	private long serialNumber;

	private TimeStampAuthority(int port) throws Exception {
		Security.addProvider(new BouncyCastleProvider());
		KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
		keyPairGenerator.initialize(2048);
		KeyPair keyPair = keyPairGenerator.generateKeyPair();

		X509V3CertificateGenerator certificateGenerator = new X509V3CertificateGenerator();
		X509Principal name = new X509Principal("CN=Local TSA stand-in");
		long now = System.currentTimeMillis();
		certificateGenerator.setSerialNumber(BigInteger.valueOf(now));
		// The certificate is self-signed, unlike a real TSA's, which a CA issues, so a client that
		// checks the chain has to be given this certificate as trusted.
		certificateGenerator.setIssuerDN(name);
		certificateGenerator.setSubjectDN(name);
		certificateGenerator.setNotBefore(new Date(now - 86400000L));
		certificateGenerator.setNotAfter(new Date(now + 3650L * 86400000L));
		certificateGenerator.setPublicKey(keyPair.getPublic());
		certificateGenerator.setSignatureAlgorithm("SHA256WithRSAEncryption");
		certificateGenerator.addExtension(X509Extensions.ExtendedKeyUsage, true,
				new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
		X509Certificate certificate = certificateGenerator.generate(keyPair.getPrivate(), "BC");

		// 2.999 is the arc set aside for examples
		TimeStampTokenGenerator tokenGenerator = new TimeStampTokenGenerator(
				keyPair.getPrivate(), certificate, TSPAlgorithms.SHA256, "2.999.1");
		tokenGenerator.setCertificatesAndCRLs(CertStore.getInstance("Collection",
				new CollectionCertStoreParameters(Collections.singleton(certificate)), "BC"));
		generator = new TimeStampResponseGenerator(tokenGenerator, TSPAlgorithms.ALLOWED);

		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::answer);
		server.start();
	}

	/** Starts a TSA on a free port of 127.0.0.1. */
	public static TimeStampAuthority start() throws Exception {
		return new TimeStampAuthority(0);
	}

	/** The URL to hand to a TSA client as its tsaUrl. */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		try {
			if (!"POST".equals(exchange.getRequestMethod()) || !"application/timestamp-query"
					.equals(exchange.getRequestHeaders().getFirst("Content-Type"))) {
				exchange.sendResponseHeaders(400, -1);
				return;
			}
			byte[] reply;
			try {
				TimeStampRequest request = new TimeStampRequest(
						IOUtils.toByteArray(exchange.getRequestBody()));
				synchronized (this) {
					// Serials start again at 1 with each start, so two runs reuse them, which a
					// real TSA never does; each run does have its own new key and certificate.
					reply = generator.generate(request, BigInteger.valueOf(++serialNumber),
							new Date(), "BC").getEncoded();
				}
			} catch (IOException e) {
				exchange.sendResponseHeaders(400, -1);
				return;
			} catch (Exception e) {
				exchange.sendResponseHeaders(500, -1);
				return;
			}
			exchange.getResponseHeaders().set("Content-Type", "application/timestamp-reply");
			exchange.sendResponseHeaders(200, reply.length);
			OutputStream out = exchange.getResponseBody();
			out.write(reply);
		} finally {
			exchange.close();
		}
	}

	/** Runs a TSA until the process is stopped; an argument sets its port. */
	public static void main(String[] args) throws Exception {
		TimeStampAuthority authority = new TimeStampAuthority(
				args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("TSA listening at " + authority.getUrl());
	}
}
