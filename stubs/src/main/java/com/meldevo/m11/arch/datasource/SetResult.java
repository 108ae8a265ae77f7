package com.meldevo.m11.arch.datasource;

/**
 * Stand-in for the service's own SetResult class (the service's library isn't available here):
 * holds the outcome of a form post, the HTTP answer's code and message, or -1 and the error.
 */
public class SetResult
{
	public int responseCode = 0;
	public String message = "";
}
