package aten;

import java.io.Serializable;

/**
 * Connection details of a viewer's device, the last object of the viewer config file.
 */
public class PortData implements Serializable
{
	private static final long serialVersionUID = 1L;

	public boolean isdvi = false;
	public String strModuleName = null;
	public int nViewerConType = 0;
	public String proxyString = null;
	public String[] strOpts = null;
}
