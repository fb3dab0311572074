/*
 * Carries a reconciliation's outcome: the direction value the reconciler decided and the starting
 * and ending balances it found.
 */
package com.cybemex.conv;

/**
 * Aggregate results of a statement reconciliation.
 */
public final class ReconcileResult {

  public int direction;
  public double balances[];

  public ReconcileResult( BalanceReconciler reconciler, int direction, double balances[]) {
    super();
    this.direction = direction;
    this.balances = balances;
  }
}
