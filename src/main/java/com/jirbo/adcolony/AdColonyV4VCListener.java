/*
 * Declares the callback for one rewarded play's outcome, its reward name and amount.
 */
package com.jirbo.adcolony;

/** Told the result of each rewarded (V4VC) play; add it with AdColony.addV4VCListener. **/
public interface AdColonyV4VCListener
{
    void onV4VCResult(boolean success, String name, int amount);
}
