/*
 * Adapts deployment-package install and uninstall requests to a SoftwareAdmin service and returns
 * results as objects instead of throwing. Install saves the incoming stream to a temporary file,
 * opens it as a deployment-package resource, downloads and installs it, and returns the resulting
 * DeploymentPackage. Uninstall searches the admin's deployment-package components for that same
 * package object and uninstalls it. Failures come back as Error values, using a
 * DeploymentException's code when one is the cause.
 */
package com.zalnoren.tools.iagent.ext.rpc.internal;

import com.zalnoren.mbs.services.swadmin.SoftwareAdmin;
import com.zalnoren.mbs.services.swadmin.SoftwareComponent;
import com.zalnoren.mbs.services.swadmin.SoftwareException;
import com.zalnoren.mbs.services.swadmin.SoftwareResource;

import java.io.File;
import java.io.InputStream;

import org.osgi.service.deploymentadmin.DeploymentPackage;
import com.zalnoren.tools.iagent.Error;
import com.zalnoren.tools.iagent.util.DebugUtils;
import com.zalnoren.tools.iagent.util.ExceptionCodeHelper;
import com.zalnoren.tools.iagent.rpc.spi.DeploymentManagerDelegate;

public final class SoftwareAdminDeploymentDelegate implements DeploymentManagerDelegate {
	private static final String DP_MIME_TYPE = "application/vnd.osgi.dp";

	private final SoftwareAdmin admin;

	public SoftwareAdminDeploymentDelegate(Object swAdmin) {
		// Records in a system property whether a software admin was supplied: "true" only for a
		// non-null argument.
		System.setProperty("iagent.swadmin.bundle.support", swAdmin != null ? "true" : "false");
		this.admin = (SoftwareAdmin) swAdmin;
	}

	public Object installDeploymentPackage(InputStream in) {
		if (in == null) {
			throw new IllegalArgumentException("input stream cannot be null");
		}

		File tempFile = null;
		try {
			// The saved file exists only for the duration of this call and is removed in the
			// finally block.
			tempFile = Activator.saveFile(in, "dp");
			SoftwareResource softResource = admin.openResource(tempFile.toURL().toExternalForm(), DP_MIME_TYPE, null);
			softResource.download(null);
			SoftwareComponent[] swComponents = softResource.install(null);

			// only the first installed component is taken as the deployment package
			DeploymentPackage dp = (DeploymentPackage) swComponents[0].getRealComponent();
			// A null real component is returned as an Error rather than as a result. An empty
			// component array throws an index exception, which the generic catch below also turns
			// into an Error.
			if (dp == null) {
				return new Error(
						-8000,
						"Failed to properly install deployment package: null result"
						);
			}
			return dp;
		} catch (SoftwareException e) {
			// When the cause is a DeploymentException, its code is translated through
			// ExceptionCodeHelper so the caller sees a deployment-specific code instead of -8000.
			if (e.getCause() instanceof org.osgi.service.deploymentadmin.DeploymentException) {
				final org.osgi.service.deploymentadmin.DeploymentException de = (org.osgi.service.deploymentadmin.DeploymentException) e.getCause();
				return new Error(
						ExceptionCodeHelper.fromDeploymentExceptionCode(de.getCode()),
						"Failed to install deployment package: " + DebugUtils.toString(de),
						DebugUtils.getStackTrace(e)
						);
			}
			return new Error(
					-8000,
					"Failed to install deployment package: " + DebugUtils.toString(e),
					DebugUtils.getStackTrace(e)
					);
		} catch (Exception e) {
			return new Error(
					-8000,
					"Failed to install deployment package: " + DebugUtils.toString(e),
					DebugUtils.getStackTrace(e));
		} finally {
			// Runs on success and on every failure path. tempFile stays null only if saving the
			// stream threw.
			if (tempFile != null) {
				tempFile.delete();
			}
		}
	}

	public Object uninstallDeploymentPackage(DeploymentPackage dp, boolean force) {
		try {
			SoftwareComponent[] swComponents = admin.getComponents(DP_MIME_TYPE);
			if (swComponents != null) {
				for (int i = 0; i < swComponents.length; i++) {
					DeploymentPackage pkTmp = (DeploymentPackage) swComponents[i].getRealComponent();
					// Identity comparison: only the exact package object handed out earlier
					// matches, not an equal but distinct one.
					if (pkTmp == dp) {
						swComponents[i].uninstall(null);
						return Boolean.TRUE;
					}
				}
			}
			// Reached when the admin returns no components or none wraps this package.
			return new Error(
					-8000,
					"Unable to find corresponding software component for " + dp);
		} catch (SoftwareException e) {
			if (DebugUtils.DEBUG_ENABLED) {
				DebugUtils.debug(this, "[uninstallDeploymentPackage] Failed to uninstall deployment package " +
						dp, e);
			}
			if (e.getCause() instanceof org.osgi.service.deploymentadmin.DeploymentException) {
				final org.osgi.service.deploymentadmin.DeploymentException de = (org.osgi.service.deploymentadmin.DeploymentException) e.getCause();
				return new Error(
						ExceptionCodeHelper.fromDeploymentExceptionCode(de.getCode()),
						"Failed to uninstall deployment package: " + DebugUtils.toString(de),
						DebugUtils.getStackTrace(e)
						);
			}
			return new Error(
					-8000,
					"Failed to uninstall deployment package: " + DebugUtils.toString(e),
					DebugUtils.getStackTrace(e));
		}
	}

}
