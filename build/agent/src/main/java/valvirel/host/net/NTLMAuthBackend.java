/*
 * Drives the JDK's internal HTTP NTLM authentication sequence, reached by descriptor strings, so
 * callers can produce NTLM Authorization header values. One sequence object is made per backend
 * from the credentials; each getAuthHeader call hands it the server's token and returns the next
 * header, and isComplete reports whether that sequence has finished.
 */
package valvirel.host.net;

import sylara.unsafe.Inaccessible;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.MethodAccess;

@Inaccessible
public class NTLMAuthBackend 
{
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static ConstructorAccess ntlmAuthSequenceConstructor = new ConstructorAccess<>(BuiltInSelfTest.REFLECTION, "sun/net/www/protocol/http/ntlm/NTLMAuthSequence.<init>(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
	private static MethodAccess getAuthHeaderMethod = new MethodAccess<>(BuiltInSelfTest.REFLECTION, "sun/net/www/protocol/http/ntlm/NTLMAuthSequence.getAuthHeader(Ljava/lang/String;)Ljava/lang/String;");
	private static MethodAccess isCompleteMethod = new MethodAccess<>(BuiltInSelfTest.REFLECTION, "sun/net/www/protocol/http/ntlm/NTLMAuthSequence.isComplete()Z");
	
	private final Object ntlmAuthSequence;
	
	@SuppressWarnings("unchecked")
	public NTLMAuthBackend(String username, String password, String ntdomain)
	{
		// Credentials are fixed at construction, so one backend serves a single user and domain.
		ntlmAuthSequence = ntlmAuthSequenceConstructor.newInstance(username, password, ntdomain);
	}
	
	public String getAuthHeader(String token)
	{
		return getAuthHeaderMethod.invokeString(ntlmAuthSequence, token);
	}
	
	public boolean isComplete()
	{
		return isCompleteMethod.invokeBoolean(ntlmAuthSequence);
	}
}
