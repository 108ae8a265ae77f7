package com.valbeza.JExpress.Updater;

/** Implemented by the installer's classes; none of its members is used, so it holds none.
*/
public interface UpdatePropertyNames
{
}
