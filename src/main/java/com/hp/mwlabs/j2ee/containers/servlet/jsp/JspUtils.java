package com.hp.mwlabs.j2ee.containers.servlet.jsp;

import java.io.File;

/**
 * JSP utilities.
 */
public abstract class JspUtils {

	/**
	 * Class identifier.
	 */
	public static final String CLASS = JspUtils.class.getName();

	/**
	 * Gets the servlet package name for the specified JSP path.
	 *
	 * @param jspPath Path to JSP file
	 * @return <code>String</code>
	 */
	public static String getServletPackageNameForJspPath(String jspPath) {
		String packageName = null;

		// index > 0 needs a '/' after the first character, so "page.jsp" and "/page.jsp" give
		// null. Example: "/app/my-dir/page.jsp" gives "app.my_dir".
		int index = jspPath.lastIndexOf('/');
		if (index > 0) {
			int start = jspPath.charAt(0) == '/' ? 1 : 0;
			packageName = jspPath.substring(start, index).replace('/', '.').replace('-', '_');
		}
		return packageName;
	}

	/**
	 * Gets the servlet class name for the specified JSP path.
	 *
	 * @param jspPath Path to JSP file
	 * @return <code>String</code>
	 */
	public static String getServletClassNameForJspPath(String jspPath) {
		StringBuffer sb = new StringBuffer();

		// Locate start of symbolic name
		int index = jspPath.lastIndexOf('/');
		if (index >= 0) {
			index++;
		} else {
			index = 0;
		}

		// Assemble class name
		sb.append("JspPage_");
		// Letters and digits are kept, '.' becomes '_', and anything else becomes "0x" plus its
		// hex code. Example: "my-page.jsp" gives "JspPage_my0x2dpage_jsp_Impl".
		for (int i = index; i < jspPath.length(); i++) {
			char ch = jspPath.charAt(i);
			if (Character.isLetterOrDigit(ch)) {
				sb.append(ch);
			} else if (ch == '.') {
				sb.append('_');
			} else {
				sb.append("0x").append(Integer.toHexString(ch));
			}
		}
		sb.append("_Impl");
		return sb.toString();
	}

	/**
	 * Get the folder where the servlet generated from JSP is to be located.
	 *
	 * @param packageName Name of Java package
	 * @param className Name of Java class
	 * @param root Directory to dump the class
	 * @return Base file name
	 */
	public static String getBaseFileName(String packageName, String className, File root) {
		File parent = null;

		// A root that is not an existing directory is ignored. The fallbacks are the temp
		// directory, then user.home, then user.dir.
		if (root != null && root.isDirectory()) {
			parent = root;
		} else {
			// Default to java tmp dir
			parent = new File(System.getProperty("java.io.tmpdir"));
			if (!parent.isDirectory()) {
				// OK let's try user.home
				parent = new File(System.getProperty("user.home"));
				if (!parent.isDirectory()) {
					parent = new File(System.getProperty("user.dir"));
				}
			}
		}

		// Create local directory for package
		if (packageName != null && packageName.length() > 0) {
			parent = new File(parent, packageName.replace('.', File.separatorChar));
		}

		// Create directory if needed
		if (!parent.exists()) {
			parent.mkdirs();
		}

		// Return base file name
		return new File(parent, className).getPath();
	}
}
