// Stand-in for CASA's org.ksg.casa.CASA: the class whose code source locates CASA's data files.
package org.ksg.casa;

public class CASA {
}
