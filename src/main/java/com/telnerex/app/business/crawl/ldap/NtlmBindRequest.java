/*
 * Performs an NTLM login as a two-step SASL bind under the GSS-SPNEGO mechanism name. The first
 * bind sends an NTLM negotiate message, and the server's in-progress reply carries a challenge. A
 * response is built from that challenge with the stored password, domain and user, then sent in a
 * second bind whose result is returned. Duplicates and rebind requests copy the same credentials,
 * and the text form shows the username but never the password.
 */
package com.telnerex.app.business.crawl.ldap;

import com.unboundid.asn1.ASN1OctetString;
import com.unboundid.ldap.sdk.BindResult;
import com.unboundid.ldap.sdk.Control;
import com.unboundid.ldap.sdk.GenericSASLBindRequest;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SASLBindInProgressException;
import com.unboundid.ldap.sdk.SASLBindRequest;
import com.unboundid.util.Validator;

import java.io.IOException;
import java.lang.invoke.MethodHandles;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NtlmBindRequest extends SASLBindRequest {
	private static final long serialVersionUID = -3183282879133397511L;
	private static final String mechanism = "GSS-SPNEGO";
	private static Logger log = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	private final String password;
	private final String username;

	public NtlmBindRequest(String username, String password) {
		this(username, password, (Control[]) null);
	}

	public NtlmBindRequest(String username, String password, Control... controls) {
		super(controls);

		// Both credentials are required; a null fails here rather than later inside the NTLM step.
		Validator.ensureNotNull(username);
		Validator.ensureNotNull(password);

		this.username = username;
		this.password = password;
	}

	@Override
	public NtlmBindRequest duplicate() {
		return duplicate(getControls());
	}

	@Override
	public NtlmBindRequest duplicate(final Control[] controls) {
		return new NtlmBindRequest(this.username, this.password, controls);
	}

	@Override
	public NtlmBindRequest getRebindRequest(final String host, final int port) {
		log.info("getRebindRequest:: Getting bind request object while following referral OR reconnecting with host:{}, port:{}, username:{}", host, port, username);
		return new NtlmBindRequest(this.username, this.password, getControls());
	}

	@Override
	public String getSASLMechanismName() {
		return mechanism;
	}

	public String getUsername() {
		return username;
	}

	@Override
	protected BindResult process(LDAPConnection connection, int depth) throws LDAPException {
		try {
			int flags = 1;
			// The negotiate message carries no domain or workstation.
			Type1Message ntlmType1Message = new Type1Message(flags, null, null);
			ASN1OctetString asn1ofType1Message = new ASN1OctetString(ntlmType1Message.toByteArray());
			GenericSASLBindRequest getChallenge = new GenericSASLBindRequest(null, mechanism, asn1ofType1Message,
					getControls());
			// A server that accepts the negotiate answers with SASL bind in progress, which the
			// library reports as SASLBindInProgressException, so the challenge is handled in the
			// catch block.
			connection.bind(getChallenge);
		} catch (SASLBindInProgressException e) {
			BindResult bindResult = e.getBindResult();
			// Extract the server challenge from the result and construct the second stage
			// response to return to the server.
			Type2Message ntlmType2Message;
			try {
				// A reply whose credentials cannot be parsed as a challenge is reported as invalid
				// credentials.
				ntlmType2Message = new Type2Message(bindResult.getServerSASLCredentials().getValue());
			} catch (IOException e1) {
				e1.printStackTrace();
				throw new LDAPException(ResultCode.INVALID_CREDENTIALS, e1);
			}
			String domain = "";
			String user = username;
			if (username.indexOf("\\") > -1) {
				domain = username.split("\\\\")[0];
				user = username.split("\\\\")[1];
			}

			int flags = 0;
			// The response is computed from the server's challenge, so it must come from the reply
			// to the first bind on this same connection.
			Type3Message ntlmType3Message = new Type3Message(ntlmType2Message, password, domain, user, null, flags);

			ASN1OctetString asn3ofType3Message = new ASN1OctetString(ntlmType3Message.toByteArray());
			GenericSASLBindRequest getChallenge = new GenericSASLBindRequest(null, mechanism, asn3ofType3Message,
					getControls());
			// The second bind's result is the outcome of the whole login.
			return connection.bind(getChallenge);
		}
		return null;
	}

	@Override
	public void toString(final StringBuilder buffer) {
		buffer.append("NTLMLBindRequest(");
		buffer.append("username='");
		buffer.append(this.username);

		Control[] controls = getControls();
		// Controls are listed comma-separated inside braces, and only when at least one is
		// present.
		if (controls.length > 0) {
			buffer.append(", controls={");
			for (int i = 0; i < controls.length; i++) {
				if (i > 0) {
					buffer.append(", ");
				}

				buffer.append(controls[i]);
			}
			buffer.append('}');
		}

		buffer.append(')');
	}
}
