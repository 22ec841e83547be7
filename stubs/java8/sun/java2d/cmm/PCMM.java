/*
 * Compile-only signature stand-in for the Java 8 form of this interface, which JDK 17 changed
 * (profile and tag data are returned there instead of filled in, and the size and free calls are
 * gone). The guest library compiles against it; at run time the guest JRE provides the real
 * interface.
 */
package sun.java2d.cmm;

import java.awt.color.ICC_Profile;

/** Java 8 interface of a colour management module. */
public interface PCMM {
	Profile loadProfile(byte[] data);
	void freeProfile(Profile p);
	int getProfileSize(Profile p);
	void getProfileData(Profile p, byte[] data);
	void getTagData(Profile p, int tagSignature, byte[] data);
	int getTagSize(Profile p, int tagSignature);
	void setTagData(Profile p, int tagSignature, byte[] data);
	ColorTransform createTransform(ICC_Profile profile, int renderType, int transformType);
	ColorTransform createTransform(ColorTransform[] transforms);
}
