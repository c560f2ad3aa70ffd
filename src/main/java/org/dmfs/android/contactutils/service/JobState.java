/*
 * States of the worker service; they decide its notification and broadcasts.
 */
package org.dmfs.android.contactutils.service;

enum JobState
{
	WAITING,
	COPYING,
	COMPLETE,
	STOPPING,
	STOPPED
}
