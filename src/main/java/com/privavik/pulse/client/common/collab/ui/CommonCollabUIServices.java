/*
 * Holds the client's single shared collaboration state: the active user ID and its ClientUser, the
 * active realm ID, user listener sets, and pluggable handlers for switching users and running
 * blueprints. setUserID builds and refreshes the ClientUser, then wires that user's
 * LazyBlueprintsMonitor with a provider that can turn an offline profile into an online anonymous
 * one through checkAnonymousLogin and changeUser. Server calls build a MaynstallActionRequest with
 * an action name and attributes, execute it, and read attributes of the response element.
 * setUserID must run before refreshCurrentUser or changeDisplayName, and setChangeUserHandler
 * before changeUser or migrateUser.
 */
package com.privavik.pulse.client.common.collab.ui;

import com.privavik.pulse.client.common.collab.ui.actions.IRunLazyBlueprintAction;
import com.privavik.pulse.client.common.collab.ui.dialogs.SearchResultUser;
import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprintsMonitor;
import com.privavik.pulse.client.contrib.ui.provisional.blueprint.IClientUserProvider;
import com.privavik.pulse2.client.common.exec.CommonExecActivator;
import com.privavik.pulse2.client.common.launcher.LoginResponse;
import com.privavik.pulse2.client.common.provisioning.internal.services.AnonymousServices;
import com.privavik.pulse2.client.common.provisioning.user.ClientUser;
import com.privavik.pulse2.client.common.provisioning.user.ClientUserEmail;
import com.privavik.pulse2.client.installer.common.PulseInstallDefinition;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.model.FreelanceState;
import com.privavik.pulse2.model.properties.PropertyScope;
import com.privavik.pulse2.model.properties.RealmScope;
import com.privavik.pulse2.model.properties.SystemOverrideScope;

import java.io.IOException;
import java.math.BigInteger;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.maynstall.client.core.HttpErrorResponse;
import org.eclipse.maynstall.client.core.MaynstallActionException;
import org.eclipse.maynstall.client.core.MaynstallActionRequest;
import org.eclipse.maynstall.client.core.MaynstallActionResponse;
import org.eclipse.maynstall.client.core.MaynstallActionServices;
import org.eclipse.maynstall.client.core.RemoteCoreException;
import org.eclipse.maynstall.common.util.MaynstallElements;
import org.osgi.framework.Bundle;
import org.w3c.dom.Element;

/**
 * Singleton: the only instance is created eagerly when the class loads, and the constructor is
 * private.
 */
public class CommonCollabUIServices {

    /**
     * Launch mode
     */
    public enum RuntimeEnvironment {
        /**
         * Returned by getRunningEnvironment when the targetcfg collab UI bundle is not installed.
         */
        EXPLORER,
        /**
         * Returned when the targetcfg collab UI bundle is installed.
         */
        TARGETCFG
    }
    
    /**
     * Do not change the userID.
     */
    public static final int NO_ID_CHANGE = -2;
    
	/**
	 * Stays 0 until setUserID runs; getBlueprintsMonitor looks up its monitor by this value.
	 */
	private int userID;		//the active user
	/**
	 * Null until setUserID runs, and refreshCurrentUser throws while it is null.
	 */
	private ClientUser currentUser;
	private IChangeUserHandler changeUserHandler;
	private IRunLazyBlueprintAction runLazyBlueprintAction;
	/**
	 * Hash sets, so adding the same listener twice registers it once, and notification order is
	 * unspecified.
	 */
	private Set<IUserChangedListener> userChangedListeners = new HashSet<IUserChangedListener>();
	private Set<IUserRefreshedListener> userRefreshedListeners = new HashSet<IUserRefreshedListener>();
	/**
	 * Defaults to 0, which getRealmScope treats as a real realm, giving RealmScope(0) until a
	 * negative ID is set.
	 */
	private int realmID;
	
	private static CommonCollabUIServices instance = new CommonCollabUIServices();
	
	private CommonCollabUIServices(){}
	
	public static CommonCollabUIServices getInstance() {
		return instance;
	}
	
	/**
	 * A user whose freelance state is PRIVATELABEL decides at once; otherwise the system override
	 * property decides, defaulting to false.
	 */
	public boolean runningPrivateLabel() {
		ClientUser user = CommonCollabUIServices.getInstance().getUser();
		if(user != null && FreelanceState.PRIVATELABEL == user.isFreelance())
			return true;
		return PropertyServices.getProperty("com.privavik.pulse.common.running.privatelabel", new SystemOverrideScope(), false);
	}
	
	/**
	 * Reloads the user first, then notifies every refreshed listener, so listeners see the
	 * reloaded data.
	 */
	public void refreshCurrentUser() {
	    if (currentUser==null)
	        throw new IllegalStateException("You must first set a user ID");
	    currentUser.refreshUser();
	    for (IUserRefreshedListener listener : userRefreshedListeners) {
	        listener.userRefreshed();
	    }
	}

	/**
	 * The order matters: fields are set and the user refreshed before the monitor is fetched, and
	 * the provider is installed before syncNow so the sync can already reach the user and the
	 * online conversion callback.
	 */
	public void setUserID(int userID) {
		this.userID = userID;
		this.currentUser = new ClientUser(userID);
		// getInstance() is this same object, so this refreshes the ClientUser created on the line
		// above.
		CommonCollabUIServices.getInstance().getUser().refreshUser();
		LazyBlueprintsMonitor monitorForUser = LazyBlueprintsMonitor.getMonitorForUser(userID);
		monitorForUser.setClientUserProvider(new IClientUserProvider() {
            
            // Reads currentUser at call time, so after a later setUserID it returns the newer
            // user, not the one from when this provider was made.
            public ClientUser getClientUser() {
                return getInstance().getUser();
            }

            // Work is split into two ticks, one for the anonymous login and one for the user
            // switch. It returns false when the session already has credentials or the login is
            // canceled; a CoreException from the login propagates to the caller.
            public boolean convertToOnlineAnonymous(IProgressMonitor monitor) throws CoreException {
                
                SubMonitor subMonitor = SubMonitor.convert(monitor, "Transitioning online", 2);
                try {
                    int newUserId = checkAnonymousLogin(subMonitor.newChild(1));
                    // NO_ID_CHANGE means the session already holds credentials, so nothing is
                    // switched.
                    if (newUserId == NO_ID_CHANGE) {
                        return false;
                    }
                    
                    // A fresh handshake ID is set up for the switch to the new anonymous user.
                    String uniqueHandshakeID = new PulseInstallDefinition().setupUniqueHandshakeID();
                    CommonCollabUIServices.this.changeUser(newUserId, uniqueHandshakeID, subMonitor.newChild(1));

                } catch (OperationCanceledException e) {
                    // Cancellation is logged and reported as false rather than thrown.
                    Logger.getLogger(CommonCollabUIServices.this.getClass().getName()).log(Level.WARNING, "Conversion of offline to online anonymous profile canceled.", e);
                    return false;
                } finally {
                    subMonitor.done();
                }
                return true;
            }
        });
		monitorForUser.syncNow();
	}
	
	public ClientUser getUser() {
	    return currentUser;
	}
	
	/**
	 * Looked up on each call by the current userID, so it follows later setUserID calls.
	 */
	public LazyBlueprintsMonitor getBlueprintsMonitor() {
		return LazyBlueprintsMonitor.getMonitorForUser(userID);
	}
	
	public IRunLazyBlueprintAction getRunLazyBlueprintAction() {
		return runLazyBlueprintAction;
	}
	
	public void setRunLazyBlueprintAction(IRunLazyBlueprintAction runLazyBlueprintAction) {
		this.runLazyBlueprintAction = runLazyBlueprintAction;
	}
	
	public void addUserChangedListener(IUserChangedListener listener) {
		userChangedListeners.add(listener);
	}
	
	/**
	 * Returns the field itself, not a copy, so changes made through it affect who is notified.
	 */
	public Set<IUserChangedListener> getUserChangedListeners(){
		return userChangedListeners;
	}
	
	public void addUserRefreshedListener(IUserRefreshedListener listener) {
	    userRefreshedListeners.add(listener);
	}
	
	public void removeUserRefreshedListener(IUserRefreshedListener listener) {
	    userRefreshedListeners.remove(listener);
	}
	
	public int getUserID() {
		return userID;
	}

	/**
	 * Throws IllegalStateException until setChangeUserHandler has been called with a non-null
	 * handler.
	 */
	public void changeUser(int userId, String handshakeId, IProgressMonitor monitor) {
		if(changeUserHandler == null)
			throw new IllegalStateException("changeUserHandler is not initialized");
		changeUserHandler.changeUser(userId, handshakeId, monitor);
	}

	public void setChangeUserHandler(IChangeUserHandler changeUserHandler) {
		this.changeUserHandler = changeUserHandler;
	}
	
	public void setActiveRealmID(int realmID){
		this.realmID = realmID;
	}
	
	public int getRealmID(){
		return this.realmID;
	}
	
	/**
	 * A realm ID of 0 or more gives that realm's scope, e.g. 5 gives RealmScope(5); a negative ID
	 * such as -1 gives SystemOverrideScope.
	 */
	public PropertyScope getRealmScope(){
		if (realmID >= 0)
			return new RealmScope(realmID);
		return new SystemOverrideScope();
	}
	
	/**
	 * Returns null when the response has no data or no member element, otherwise an array that can
	 * be empty if every member was skipped. A non-numeric memberId or userId throws
	 * NumberFormatException.
	 */
	public SearchResultUser[] searchUser(int realm, String email, boolean isUserRealm){
		//Matches are in the form of maynstall elements.
		MaynstallActionRequest request = new MaynstallActionRequest();
		request.setAction("searchRealmMember");
		Element requestData = request.getRequestData();
		requestData.setAttribute("email", email);
		requestData.setAttribute("realm", String.valueOf(realm));
		MaynstallActionResponse response = execute(request);
		Element responseData = response.getResponseData();
		if(responseData == null)
			return null;
		// This check keeps "no members at all" (null) apart from "all members filtered out" (empty
		// array).
		Element firstChild = MaynstallElements.findFirstChild(responseData, "member");
		if(firstChild == null)
			return null;
		List<SearchResultUser> result = new ArrayList<SearchResultUser>();
		for(Iterator iter = MaynstallElements.findChildren(responseData, "member").iterator(); iter.hasNext();){
			Element member = (Element) iter.next();
			int memberID = Integer.parseInt(member.getAttribute("memberId"));
			
			// When searching a user realm, entries with member ID -1 are left out.
			if(memberID == -1 && isUserRealm)
				continue;
			
			String userEmail = member.getAttribute("email");
			String displayName = member.getAttribute("displayName");
			int userID = Integer.parseInt(member.getAttribute("userId"));
			SearchResultUser user = new SearchResultUser(memberID, displayName, userEmail, userID);
			result.add(user);
		}
		return result.toArray(new SearchResultUser[result.size()]);
	}
	
	/**
	 * Turns HttpErrorResponse and IOException into an unchecked RuntimeException; it does not look
	 * at the response's error flag, so callers check isError themselves where needed.
	 */
	private MaynstallActionResponse execute(MaynstallActionRequest request) {
		try {
			return request.execute();
		} catch (HttpErrorResponse e) {
			throw new RuntimeException("Error communicating with server", e);
		} catch (IOException e) {
			throw new RuntimeException("Error communicating with server", e);
		}
	}
	
	/**
	 * The environment is inferred only from whether the targetcfg collab UI bundle is installed.
	 */
	public static RuntimeEnvironment getRunningEnvironment() {
		Bundle bundle = Platform.getBundle("com.privavik.pulse.client.targetcfg.collab.ui");
		if(bundle != null)
			return RuntimeEnvironment.TARGETCFG;
		return RuntimeEnvironment.EXPLORER;
	}

    /**
     * Returns false for a null user or password, a placeholder user, a failed key fetch or
     * encryption, or an error response; transport failures surface as the RuntimeException from
     * execute.
     */
    public boolean setPassword(ClientUser user, String password, int realm) {
        if(user != null && password != null && !user.isPlaceholder()){
            RSAPublicKey key = requestPublicKey();
            if(key == null)
                return false;
            String encryptedPassword = encrypt(password, key);
            if(encryptedPassword == null)
                return false;
            MaynstallActionRequest request = new MaynstallActionRequest();
            request.setAction("setPassword");
            request.getRequestData().setAttribute("password", encryptedPassword);
            request.getRequestData().setAttribute("realm", String.valueOf(realm));
            MaynstallActionResponse response = execute(request);
            return !response.isError();
        }
        return false;
    }
    
    /**
     * Expects the public_key attribute as two hex numbers joined by a colon, modulus first, then
     * exponent; for example "a1b2:3" gives modulus 0xa1b2 and exponent 3.
     */
    private RSAPublicKey requestPublicKey() {
        MaynstallActionRequest request = new MaynstallActionRequest();
        request.setAction("getUsersPublicKey");
        MaynstallActionResponse response = execute(request);
        Element responseData = response.getResponseData();
        String publicKey = responseData.getAttribute("public_key");
        String[] keyData = publicKey.split(":");
        BigInteger modulus = new BigInteger(keyData[0], 16);
        BigInteger e = new BigInteger(keyData[1], 16);
        
        KeyFactory fact;
        try {
            // A missing RSA algorithm or an invalid key spec is logged and yields null, which
            // setPassword reports as false.
            fact = KeyFactory.getInstance("RSA");
        } catch (NoSuchAlgorithmException e1) {
            CommonCollabUIActivator.getDefault().getLog().log(new Status(IStatus.ERROR, "com.privavik.pulse.client.common.collab.ui", "Could not get algorithm", e1));
            return null;
        }
        try {
            return (RSAPublicKey) fact.generatePublic(new RSAPublicKeySpec(modulus, e));
        } catch (InvalidKeySpecException e1) {
            CommonCollabUIActivator.getDefault().getLog().log(new Status(IStatus.ERROR, "com.privavik.pulse.client.common.collab.ui", "Invalid key", e1));
            return null;
        }
    }

    /**
     * Encrypts the UTF-8 bytes with RSA and PKCS#1 v1.5 padding, so the password may be at most
     * the key length in bytes minus 11; longer input fails in doFinal and yields null. Every
     * failure is logged and returns null.
     */
    private String encrypt(String password, RSAPublicKey publicKey) {
        Cipher cipher;
        try {
            cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        } catch (Exception e) {
            CommonCollabUIActivator.getDefault().getLog().log(new Status(IStatus.ERROR, "com.privavik.pulse.client.common.collab.ui", "Could not get cipher/padding", e));
            return null;
        }
        try {
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        } catch (InvalidKeyException e) {
            CommonCollabUIActivator.getDefault().getLog().log(new Status(IStatus.ERROR, "com.privavik.pulse.client.common.collab.ui", "Invalid key", e));
            return null;
        }
        byte[] data;
        try {
            data = cipher.doFinal(password.getBytes("UTF-8"));
        } catch (Exception e) {
            CommonCollabUIActivator.getDefault().getLog().log(new Status(IStatus.ERROR, "com.privavik.pulse.client.common.collab.ui", "Could not encrypt password", e));
            return null;
        }
        
        // The MIME encoder splits output longer than 76 characters into lines separated by CRLF.
        return java.util.Base64.getMimeEncoder().encodeToString(data);
    }

    /**
     * The realm is sent with an "rcb-" prefix, e.g. 42 becomes "rcb-42"; the owner count comes
     * back as the unparsed string from the owners attribute.
     */
    public String countRealmCustomizedOwners(int realmID) {
        MaynstallActionRequest request = new MaynstallActionRequest();
        request.setAction("countRealmCustomizedOwners");
        request.getRequestData().setAttribute("rcb", new StringBuilder("rcb-").append(realmID).toString());
        MaynstallActionResponse response = execute(request);
        return response.getResponseData().getAttribute("owners");
    }
    
    /**
     * The response is not checked for an error. The refresh runs after the request and throws
     * IllegalStateException if no user has been set.
     */
    public void changeDisplayName(String newDisplayName) {
        MaynstallActionRequest request = new MaynstallActionRequest();
        request.setAction("setDisplayName");
        request.getRequestData().setAttribute("displayName", newDisplayName);
        request.getRequestData().setAttribute("realm", String.valueOf(getRealmID()));
        execute(request);
        refreshCurrentUser();
    }
    
    /**
     * Unlike execute, transport failures are logged and reported as false. A server-side
     * IllegalArgumentException is the one exception: it is rethrown locally as an
     * IllegalArgumentException carrying the server's message, so the caller can show it.
     */
    public boolean addEmailForUser(String email) {
        MaynstallActionRequest request = new MaynstallActionRequest();
        request.setAction("registerEmail");
        request.getRequestData().setAttribute("email", email);
        request.getRequestData().setAttribute("realm", Integer.toString(getRealmID()));

        MaynstallActionResponse response = null;
        try {
            response = request.execute();
        } catch (HttpErrorResponse error) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Can not register email", error);
        } catch (IOException e) {
            if (e instanceof MaynstallActionException) {
                MaynstallActionException mae = (MaynstallActionException) e;
                if (mae.getServerSideExceptionClassName().equals(IllegalArgumentException.class.getName())) {
                    String message = mae.getMessage();
                    throw new IllegalArgumentException(message);
                }
            }
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Can not register email", e);
        }
        
        return response != null && !response.isError();
    }
    
    /**
     * Any transport failure or error response gives false; nothing is thrown.
     */
    public boolean removeEmailForUser(ClientUserEmail email) {
        MaynstallActionRequest request = new MaynstallActionRequest();
        request.setAction("removeEmail");
        request.getRequestData().setAttribute("email", email.getEmail());
        request.getRequestData().setAttribute("realm", Integer.toString(getRealmID()));

        MaynstallActionResponse response = null;
        try {
            response = request.execute();
        } catch (HttpErrorResponse error) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Can not remove email", error);
        } catch (IOException e) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Can not remove email", e);
        }
        
        return response != null && !response.isError();
    }

    /**
     * The user ID is taken from the email's own user, not from the active user, while the realm is
     * the active one.
     */
    public boolean sendVerificationEmail(ClientUserEmail email) {
        MaynstallActionRequest request = new MaynstallActionRequest();
        request.setAction("verifyEmail");
        request.getRequestData().setAttribute("userID", String.valueOf(email.getUser().getID()));
        request.getRequestData().setAttribute("email", email.getEmail());
        request.getRequestData().setAttribute("realm", String.valueOf(getRealmID()));

        MaynstallActionResponse response = null;
        try {
            response = request.execute();
        } catch (HttpErrorResponse error) {
            Logger.getLogger(getClass().getName()).log(Level.WARNING, "Could not get to the server, and send email verification", error);
        } catch (IOException error) {
            Logger.getLogger(getClass().getName()).log(Level.WARNING, "Could not get to the server, and send email verification", error);
        }
        return response != null && !response.isError();
    }

    /**
     * Delegates directly to the handler, so setChangeUserHandler must already have been called.
     */
    public void migrateUser(int fromUserId, int toUserId, String handshakeId, IProgressMonitor monitor) {
        changeUserHandler.migrateUser(fromUserId, toUserId, handshakeId, monitor);
    }
    
    /**
     * Logs in anonymously unless the session already holds credentials.
     * Call to this method assumes that the change of user ID will follow if it succeeds.
     * 
     * @return {@link #NO_ID_CHANGE} if no change is needed.
     */
    public static synchronized int checkAnonymousLogin(IProgressMonitor monitor) throws CoreException {

        // Credentials already in the session mean a login exists, so no new anonymous user is
        // created.
        if (MaynstallActionServices.getInstance().getSession().containsKey("_credentials")) {
            return NO_ID_CHANGE;
        }

        // Allows four attempts in total: failures take the counter from 3 to 2, 1 and 0, and the
        // fourth failure rethrows its CoreException.
        int subsequentRetries = 3;

        // Ten ticks: one per login attempt and nine for migrating the anonymous profiles.
        SubMonitor subMonitor = SubMonitor.convert(monitor, "Transitioning online", 10);

        for (;;) {
            LoginResponse response;
            try {
                response = loginAnonymousAttempt(subMonitor.newChild(1));
                // Cancellation is checked only after a successful attempt;
                // OperationCanceledException is not a CoreException, so it escapes the retry loop.
                if (subMonitor.isCanceled())
                    throw new OperationCanceledException();
            } catch (CoreException ce) {
                if (subsequentRetries == 0) {
                    throw ce; // give up
                }
                --subsequentRetries;
                continue;
            }

            // This check is outside the try block, so missing credentials end the loop with a
            // CoreException at once instead of retrying.
            if ((String) MaynstallActionServices.getInstance().getSession().get("_credentials") != null) {
                int newUserID = response.getUser().getId();
                // Anonymous login successful, then we can migrate the client only data to the new id.
                AnonymousServices.migrateClientOnlyAnonymousProfiles(newUserID, subMonitor.newChild(9));
                return newUserID;

            } else {
                throw new CoreException( new Status(IStatus.ERROR, "com.privavik.pulse.client.common.collab.ui",
                    "Login succeeded but no credentials appear to have been returned"));
            }
        }
    }
    
    /**
     * Initiate anonymous login
     */
    protected static LoginResponse loginAnonymousAttempt(SubMonitor subMonitor) throws CoreException {
        
        LoginResponse response;
        
        // The anonymous login sends a fixed display name and password plus the client's current
        // time in milliseconds.
        MaynstallActionRequest request = new MaynstallActionRequest();
        request.setAction("loginAnonymously");
        Element reqData = request.getRequestData();
        reqData.setAttribute("display_name", "Anonymous User");
        reqData.setAttribute("skipPasswordEncoding", "true");
        reqData.setAttribute("password", "anonymous");
        reqData.setAttribute("client_time", Long.toString(System.currentTimeMillis()));
        try {
            response = LoginResponse.fromLoginActionResponse(request.execute(), false);
            subMonitor.worked(1);
        } catch (CoreException e) {
            throw e;
        } catch (HttpErrorResponse e1) {
            throw new CoreException(CommonExecActivator.createErrorStatus(e1));
        } catch (UnknownHostException e1) {
            throw new CoreException(CommonExecActivator.createErrorStatus(e1));
        } catch (IOException e1) {
            throw new CoreException(CommonExecActivator.createErrorStatus(e1));
        } catch (RemoteCoreException e) {
            throw new CoreException(e.getStatus());
        } catch (Exception e1) {
            throw new CoreException(CommonExecActivator.createErrorStatus(e1));
        } finally {
            // Runs on success and failure alike, so each attempt's child monitor is always
            // completed.
            subMonitor.done();
        }
        return response;
    }

    public void removeUserChangedListener(IUserChangedListener listener) {
        userChangedListeners.remove(listener);
    }	
}
