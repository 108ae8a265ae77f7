package com.valbeza.JExpress;

/** Implemented by the installer's classes; none of its members is used, so it holds none.
*/
public interface JExpressConstants
{
}
