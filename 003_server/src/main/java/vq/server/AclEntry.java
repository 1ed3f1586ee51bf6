/*
 * Holds one ACL member: the key of a user or of another ACL, plus a flag telling which. save
 * writes it as an acl or user field, and refersTo looks the key up in the matching console
 * registry.
 */
package vq.server;

import java.io.IOException;

import vq.utils.klentry;
import vq.utils.vqos;

public class AclEntry extends klentry{

	boolean acl; // false for user, true for acl

	public boolean isAcl(){
		return acl;
	}

	public AclEntry(User u){
		super(u.key);
		acl=false;
	}

	public AclEntry(Acl a){
		super(a.key);
		acl=true;
	}

	AclEntry(String k,boolean acl){
		super(k);
		this.acl=acl;
	}

	public void save(vqos out) throws IOException{
		if(acl)out.writefield("acl",key);
		else out.writefield("user",key);
	}

	public klentry refersTo(){
		if(acl)return (Acl)console.acls.get(key);
		else return (User)console.users.get(key);
	}
}
