package com.taltalor.cache.services;

import java.io.File;

import fi.iki.elonen.SimpleWebServer;

/**
 * Serves the files of a folder over HTTP on this machine.
 */
public class EmbeddedHttpServer extends SimpleWebServer
{

	public EmbeddedHttpServer(int port, File root)
	{
		super("localhost", port, root, true);
	}
}
