/*
 * Abstract string-response HTTP listener type with no members of its own.
 */
package com.brabeno.myListener;

import com.ab.http.AbStringHttpResponseListener;

public abstract class HttpResponseListener extends AbStringHttpResponseListener
{
}
