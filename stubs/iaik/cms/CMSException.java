/* Stand-in for IAIK's iaik.cms.CMSException (IAIK is not served here): a CMS structure that can't be read. */
package iaik.cms;

public class CMSException extends Exception {

	private static final long serialVersionUID = 1L;

	public CMSException(String message) {
		super(message);
	}
}
