/*
 * Gson fills these fields from the meter-reading answer by exact field name, case included; any
 * absent from the JSON stay null.
 */
package com.dralarel.itcc05.consumeportal.modal;

public class ValidationResponseModel {
    public String status;
    public String Message;
    public String BillAmount;
    public String InvoiceNumber;
    public String DueDate;
}
