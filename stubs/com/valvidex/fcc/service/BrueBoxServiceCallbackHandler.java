// Stand-in for the Axis2 callback base generated with the Glory "BrueBox" client: BrueBoxServiceStub's start* operations answer through it.
package com.valvidex.fcc.service;

/**
 * Receives the answer of an asynchronous operation of the cash recycler; override the methods of the operations awaited.
 */
public abstract class BrueBoxServiceCallbackHandler {

    /**
     * This stub has only this no-argument constructor, while handlers generated by Axis2 also
     * offer a constructor taking an Object clientData and hand it back from getClientData.
     */
    public BrueBoxServiceCallbackHandler() {
    }

    public void receiveResultgetStatus(BrueBoxServiceStub.StatusResponse result) {
    }

    public void receiveErrorgetStatus(Exception e) {
    }

    public void receiveResultinventoryOperation(BrueBoxServiceStub.InventoryResponse result) {
    }

    public void receiveErrorinventoryOperation(Exception e) {
    }

    public void receiveResultregisterEventOperation(BrueBoxServiceStub.RegisterEventResponse result) {
    }

    public void receiveErrorregisterEventOperation(Exception e) {
    }

    public void receiveResultstartCashinOperation(BrueBoxServiceStub.StartCashinResponse result) {
    }

    public void receiveErrorstartCashinOperation(Exception e) {
    }

    public void receiveResultchangeOperation(BrueBoxServiceStub.ChangeResponse result) {
    }

    public void receiveErrorchangeOperation(Exception e) {
    }

    public void receiveResultcashinCancelOperation(BrueBoxServiceStub.CashinCancelResponse result) {
    }

    public void receiveErrorcashinCancelOperation(Exception e) {
    }

    public void receiveResultcollectOperation(BrueBoxServiceStub.CollectResponse result) {
    }

    public void receiveErrorcollectOperation(Exception e) {
    }

    public void receiveResultresetOperation(BrueBoxServiceStub.ResetResponse result) {
    }

    public void receiveErrorresetOperation(Exception e) {
    }

    public void receiveResultunLockUnitOperation(BrueBoxServiceStub.UnLockUnitResponse result) {
    }

    public void receiveErrorunLockUnitOperation(Exception e) {
    }

    public void receiveResultlockUnitOperation(BrueBoxServiceStub.LockUnitResponse result) {
    }

    public void receiveErrorlockUnitOperation(Exception e) {
    }

    public void receiveResultupdateManualDepositTotalOperation(BrueBoxServiceStub.UpdateManualDepositTotalResponse result) {
    }

    public void receiveErrorupdateManualDepositTotalOperation(Exception e) {
    }
}
