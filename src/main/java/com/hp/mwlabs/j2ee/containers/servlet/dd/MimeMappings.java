package com.hp.mwlabs.j2ee.containers.servlet.dd;

import java.util.Enumeration;

/**
 * The MimeMappings class is an object store for MIME mappings defined
 * by a web application deployment descriptor.
 */
public class MimeMappings
	extends KeyedStore
{
	public static final String CLASS = MimeMappings.class.getName();
	/**
	 * This public constructor creates a MIME mappings instance that will
	 * be associated with the supplied deployment descriptor.
	 * @param deploymentDescriptor the parent deployment descriptor or null
	 */
	public MimeMappings(DeploymentDescriptor deploymentDescriptor) {
		// Only MimeMapping instances, including subclasses, are accepted by put.
		super(MimeMapping.class, deploymentDescriptor);
	}
	/**
	 * This public method creates a new MIME mapping bound to the
	 * deployment descriptor on which this store exists.
	 * @return a new MIME mapping bound to this object store's
	 * deployment descriptor
	 */
	public MimeMapping createMimeMapping() {
		// The new mapping is not added to this store; putMimeMapping must be called for that.
		return new MimeMapping(getDeploymentDescriptor());
	}
	/**
	 * This public method adds an MIME mapping to the store.
	 * @param mimeMapping the MIME mapping to be added
	 */
	public void putMimeMapping(MimeMapping mimeMapping) {
		// A mapping for an extension that is already present replaces the earlier one and moves to
		// the end of the order.
		put(mimeMapping);
	}
	/**
	 * This public method locates the MIME mapping stored for the
	 * given extension.
	 * @param extension the extension of the MIME mapping
	 * @return the MIME mapping stored for the given extension or null
	 */
	public MimeMapping getMimeMapping(String extension) {
		return (MimeMapping)get(extension);
	}
	/**
	 * This public method tests for the existence of a MIME mapping
	 * for the given extension.
	 * @param extension the extension of the MIME mapping to be tested
	 * @return <code>true</code> if the supplied extension is tied to a
	 * corresponding MIME mapping in this store, <code>false</code>
	 * otherswise
	 */
	public boolean hasMimeMapping(String extension) {
		// This looks the extension up as a key in the table.
		return has(extension);
	}
	/**
	 * This public method tests for the existence of a MIME mapping
	 * in this store.
	 * @param mimeMapping the MIME mapping to be tested
	 * @return <code>true</code> if the supplied MIME mapping exists
	 * in this store, <code>false</code> otherswise
	 */
	public boolean hasMimeMapping(MimeMapping mimeMapping) {
		// This tests the sequence by equals, rather than looking up the mapping's extension.
		return has(mimeMapping);
	}
	/**
	 * This public method returns an enumeration of the MIME mapping
	 * extensions stored in this store.
	 * @return an enumeration of MIME mapping extensions
	 */
	public Enumeration getMimeMappingExtensions() {
		return keys();
	}
	/**
	 * This public method returns an enumeration of the MIME mappings
	 * stored in this store.
	 * @return an enumeration of MIME mappings
	 */
	public Enumeration getMimeMappings() {
		return elements();
	}
}
