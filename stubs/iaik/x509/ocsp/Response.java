/* Stand-in for IAIK's iaik.x509.ocsp.Response (IAIK is not served here): the response an OCSPResponse carries. */
package iaik.x509.ocsp;

public abstract class Response {
}
