/*
 * Lets callers define their own hash code and equality for T objects.
 */
package me.evravel.dclink.libs.trove.strategy;

import java.io.Serializable;

public interface HashingStrategy<T> extends Serializable {
  long serialVersionUID = 5674097166776615540L;

  int computeHashCode(T object);

  boolean equals(T first, T second);
}
