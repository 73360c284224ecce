/*
 * Produces source text for SAP development artifacts: RAP business objects with their tables, CDS
 * views, behavior definitions, behavior pools and service bindings, plus standalone CDS, access
 * control, unit test and wrapper class templates, and a CAP Node.js project for BTP. Each
 * generator is a static method that fills Java text blocks through String.format with names
 * derived from its arguments. Generators that produce several artifacts return a LinkedHashMap
 * from file name to file content in a fixed order, and the others return a single String. No state
 * is shared between calls, so the methods can be called in any order.
 */
package com.cyvovio.eclipse.ai.templates;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Library of modern SAP ABAP templates for RAP, Clean Core, and BTP development.
 * Contains generation methods for various SAP development artifacts.
 */
public class SAPTemplateLibrary {

    // =========================================================================
    // RAP BUSINESS OBJECTS
    // =========================================================================

    public static Map<String, String> getRapManagedBOWithDraft(String entityName, String description) {
        // A fresh LinkedHashMap per call keeps the entries in insertion order, so a caller that
        // iterates the result sees the tables first, then the views, the metadata extension, the
        // behavior definitions, the behavior pool and finally the service definition and binding.
        // Every key put below is distinct, so no put overwrites an earlier one and the map ends
        // with ten entries.
        Map<String, String> files = new LinkedHashMap<>();
        // The lowercase form, made with the JVM's default locale, names the database tables, the
        // file names and the behavior pool class. For example, entityName "SalesOrder" gives
        // "salesorder", so the first key becomes "zsalesorder.tabl.xml". A null entityName fails
        // here with a NullPointerException before any file is built.
        String entityLower = entityName.toLowerCase();
        // The uppercase form names the CDS entities and services, so "SalesOrder" becomes
        // ZI_SALESORDER, ZC_SALESORDER and ZUI_SALESORDER. The unchanged entityName is used
        // separately as the behavior alias and as the exposed entity set name, so its exact
        // spelling matters in those places.
        String entityUpper = entityName.toUpperCase();

        // Builds the active persistent table z<lower>, with description filling the label and
        // entityLower filling the table name. Its column names are repeated literally in the draft
        // table, the interface view and the mapping block of the behavior definition. Renaming or
        // adding a column therefore means changing all four templates together.
        files.put("z" + entityLower + ".tabl.xml", String.format("""
@EndUserText.label : '%s'
@AbapCatalog.enhancement.category : #NOT_EXTENSIBLE
@AbapCatalog.tableCategory : #TRANSPARENT
@AbapCatalog.deliveryClass : #A
@AbapCatalog.dataMaintenance : #RESTRICTED
define table z%s {
  key client            : abap.clnt not null;
  key uuid              : sysuuid_x16 not null;
  id                    : abap.numc(10);
  description           : abap.char(100);
  status                : abap.char(2);
  amount                : abap.curr(15,2);
  currency_code         : abap.cuky;
  @AbapCatalog.anonymized : true
  created_by            : abp_creation_user;
  created_at            : abp_creation_tstmpl;
  @AbapCatalog.anonymized : true
  last_changed_by       : abp_lastchange_user;
  last_changed_at       : abp_lastchange_tstmpl;
  local_last_changed_at : abp_locinst_lastchange_tstmpl;
}
""", description, entityLower));

        // Builds the draft table z<lower>_d, which the behavior definition names as its draft
        // table. It repeats the active columns and adds the draft administrative include.
        // "%%admin" is written with a doubled percent sign because String.format would otherwise
        // read the percent sign as the start of a format specifier; the doubled form comes out as
        // "%admin".
        files.put("z" + entityLower + "_d.tabl.xml", String.format("""
@EndUserText.label : '%s - Draft'
@AbapCatalog.enhancement.category : #NOT_EXTENSIBLE
@AbapCatalog.tableCategory : #TRANSPARENT
@AbapCatalog.deliveryClass : #A
@AbapCatalog.dataMaintenance : #RESTRICTED
define table z%s_d {
  key client            : abap.clnt not null;
  key uuid              : sysuuid_x16 not null;
  id                    : abap.numc(10);
  description           : abap.char(100);
  status                : abap.char(2);
  amount                : abap.curr(15,2);
  currency_code         : abap.cuky;
  created_by            : abp_creation_user;
  created_at            : abp_creation_tstmpl;
  last_changed_by       : abp_lastchange_user;
  last_changed_at       : abp_lastchange_tstmpl;
  local_last_changed_at : abp_locinst_lastchange_tstmpl;
  "%%admin"              : include sych_bdl_draft_admin_inc;
}
""", description, entityLower));

        // Builds the interface root view ZI_<UPPER> selecting from z<lower>, with the arguments
        // description, entityUpper and entityLower in that order. The association to
        // I_DraftAdministrativeData joins on UUID and is published as an element, so the
        // projection below can read the draft owner and timestamps through it. The @Semantics
        // annotations bind the admin columns to the user and timestamp roles and tie Amount to
        // CurrencyCode.
        files.put("zi_" + entityLower + ".ddls.asddls", String.format("""
@AccessControl.authorizationCheck: #CHECK
@EndUserText.label: '%s'
define root view entity ZI_%s
  as select from z%s
  association [0..1] to I_DraftAdministrativeData as _DraftAdministrativeData
    on $projection.UUID = _DraftAdministrativeData.DraftUUID
{
  key uuid              as UUID,
      id                as ID,
      description       as Description,
      status            as Status,
      @Semantics.amount.currencyCode: 'CurrencyCode'
      amount            as Amount,
      currency_code     as CurrencyCode,

      // Admin fields
      @Semantics.user.createdBy: true
      created_by        as CreatedBy,
      @Semantics.systemDateTime.createdAt: true
      created_at        as CreatedAt,
      @Semantics.user.lastChangedBy: true
      last_changed_by   as LastChangedBy,
      @Semantics.systemDateTime.lastChangedAt: true
      last_changed_at   as LastChangedAt,
      @Semantics.systemDateTime.localInstanceLastChangedAt: true
      local_last_changed_at as LocalLastChangedAt,

      // Read by the projection's draft indicators
      _DraftAdministrativeData
}
""", description, entityUpper, entityLower));

        // Builds the projection ZC_<UPPER> over ZI_<UPPER>, declared with provider contract
        // transactional_query so it can carry the projection behavior below. ID is the semantic
        // key and is searchable with a fuzziness threshold of 0.8. The draft indicator fields are
        // read through the _DraftAdministrativeData association exposed by the interface view. The
        // two entityUpper arguments supply the projection name and its source.
        files.put("zc_" + entityLower + ".ddls.asddls", String.format("""
@AccessControl.authorizationCheck: #CHECK
@EndUserText.label: '%s - Projection'
@Metadata.allowExtensions: true
@Search.searchable: true
@ObjectModel.semanticKey: ['ID']
define root view entity ZC_%s
  provider contract transactional_query
  as projection on ZI_%s
{
  key UUID,

      @Search.defaultSearchElement: true
      @Search.fuzzinessThreshold: 0.8
      ID,

      @Search.defaultSearchElement: true
      Description,

      @Consumption.valueHelpDefinition: [{ entity: { name: 'I_StatusVH', element: 'Status' } }]
      Status,

      Amount,

      @Consumption.valueHelpDefinition: [{ entity: { name: 'I_Currency', element: 'Currency' } }]
      CurrencyCode,

      // Admin (hidden by default)
      CreatedBy,
      CreatedAt,
      LastChangedBy,
      LastChangedAt,
      LocalLastChangedAt,

      // Draft indicator
      _DraftAdministrativeData.DraftIsCreatedByMe      as DraftIsCreatedByMe,
      _DraftAdministrativeData.DraftIsLastChangedByMe   as DraftIsLastChangedByMe,
      _DraftAdministrativeData.DraftIsProcessedByMe     as DraftIsProcessedByMe,
      _DraftAdministrativeData.DraftUUID                as DraftUUID,
      _DraftAdministrativeData.InProcessByUser          as InProcessByUser,
      _DraftAdministrativeData.CreationDateTime         as DraftCreationDateTime
}
""", description, entityUpper, entityUpper));

        // Builds the metadata extension for ZC_<UPPER> in the #CUSTOMER layer, which
        // @Metadata.allowExtensions on the projection permits. description fills both typeName and
        // typeNamePlural; the plural is followed by a literal s, so "Sales Order" yields "Sales
        // Orders". The AdminData facet shows the fields whose fieldGroup qualifier is 'AdminData',
        // so that qualifier must stay identical in both places, and every annotated element name
        // must match an element of the projection.
        files.put("zc_" + entityLower + ".ddlx.asddlxs", String.format("""
@Metadata.layer: #CUSTOMER
@UI: {
  headerInfo: {
    typeName: '%s',
    typeNamePlural: '%ss',
    title: { type: #STANDARD, value: 'Description' },
    description: { type: #STANDARD, value: 'ID' }
  }
}
annotate view ZC_%s with
{
  @UI.facet: [
    {
      id: 'GeneralInfo',
      purpose: #STANDARD,
      type: #IDENTIFICATION_REFERENCE,
      label: 'General Information',
      position: 10
    },
    {
      id: 'AdminData',
      purpose: #STANDARD,
      type: #FIELDGROUP_REFERENCE,
      label: 'Administrative Data',
      position: 20,
      targetQualifier: 'AdminData'
    }
  ]

  @UI.hidden: true
  UUID;

  @UI: {
    lineItem: [{ position: 10, importance: #HIGH }],
    identification: [{ position: 10 }],
    selectionField: [{ position: 10 }]
  }
  ID;

  @UI: {
    lineItem: [{ position: 20, importance: #HIGH }],
    identification: [{ position: 20 }],
    selectionField: [{ position: 20 }]
  }
  Description;

  @UI: {
    lineItem: [{ position: 30, importance: #MEDIUM, criticality: 'StatusCriticality' }],
    identification: [{ position: 30 }],
    selectionField: [{ position: 30 }]
  }
  Status;

  @UI: {
    lineItem: [{ position: 40, importance: #MEDIUM }],
    identification: [{ position: 40 }]
  }
  Amount;

  @UI.identification: [{ position: 50 }]
  CurrencyCode;

  @UI.fieldGroup: [{ qualifier: 'AdminData', position: 10 }]
  CreatedBy;

  @UI.fieldGroup: [{ qualifier: 'AdminData', position: 20 }]
  CreatedAt;

  @UI.fieldGroup: [{ qualifier: 'AdminData', position: 30 }]
  LastChangedBy;

  @UI.fieldGroup: [{ qualifier: 'AdminData', position: 40 }]
  LastChangedAt;
}
""", description, description, entityUpper));

        // Builds the managed behavior definition with draft for ZI_<UPPER>. The arguments fill, in
        // order, the behavior pool name zbp_i_<lower>, the entity name, the alias (the raw
        // entityName), the persistent table, the draft table and the mapping target. The behavior
        // pool uses the alias after ENTITY and FOR and in reported-/failed-, so it must agree with
        // the name passed there. Prepare is declared to run both validations, and the side effects
        // section triggers Prepare again whenever Status or Amount changes.
        files.put("zi_" + entityLower + ".bdef.asbdef", String.format("""
managed implementation in class zbp_i_%s unique;
strict ( 2 );
with draft;

define behavior for ZI_%s alias %s
persistent table z%s
draft table z%s_d
etag master LocalLastChangedAt
lock master total etag LastChangedAt
authorization master ( instance )
{
  // Standard Operations
  create;
  update;
  delete;

  // Draft Actions
  draft action Edit;
  draft action Activate optimized;
  draft action Discard;
  draft action Resume;
  draft determine action Prepare
  {
    validation validateStatus;
    validation validateAmount;
  }

  // Custom Actions
  action ( features : instance ) approve result [1] $self;
  action ( features : instance ) reject result [1] $self;

  // Determinations
  determination setID on save { create; }
  determination setDefaults on modify { create; }

  // Validations
  validation validateStatus on save { field Status; create; update; }
  validation validateAmount on save { field Amount; create; update; }

  // Field Controls
  field ( readonly ) UUID, CreatedBy, CreatedAt, LastChangedBy, LastChangedAt, LocalLastChangedAt;
  field ( numbering : managed ) UUID;
  field ( mandatory ) Description;
  field ( features : instance ) Status;

  // Side Effects
  side effects
  {
    field Amount affects field CurrencyCode;
    determine action Prepare executed on field Status, field Amount;
  }

  // Mapping
  mapping for z%s
  {
    UUID = uuid;
    ID = id;
    Description = description;
    Status = status;
    Amount = amount;
    CurrencyCode = currency_code;
    CreatedBy = created_by;
    CreatedAt = created_at;
    LastChangedBy = last_changed_by;
    LastChangedAt = last_changed_at;
    LocalLastChangedAt = local_last_changed_at;
  }
}
""", entityLower, entityUpper, entityName, entityLower, entityLower, entityLower));

        // Builds the projection behavior for ZC_<UPPER>, where each use line forwards an operation
        // or action defined in the interface behavior. Any action named here must therefore also
        // exist in the managed definition above. use draft matches the with draft declaration of
        // the base behavior.
        files.put("zc_" + entityLower + ".bdef.asbdef", String.format("""
projection;
strict ( 2 );
use draft;

define behavior for ZC_%s alias %s
{
  use create;
  use update;
  use delete;

  use action Edit;
  use action Activate;
  use action Discard;
  use action Resume;
  use action Prepare;

  use action approve;
  use action reject;
}
""", entityUpper, entityName));

        // Builds the behavior pool zbp_i_<lower> with a local handler and an empty local saver.
        // The handler authorizes and enables approve and reject only while Status is '01'. setID
        // adds each row's 1-based index to MAX( id ) from the active table, so with a maximum of
        // 41, two new keys get 42 and 43. setDefaults fills Status '01' and CurrencyCode 'EUR'
        // only where they are initial. approve writes '02' and reject writes '03', and both then
        // re-read the instances to return $self. Doubled %% signs become single %, and arguments
        // are consumed strictly by position.
        files.put("zbp_i_" + entityLower + ".clas.abap", String.format("""
CLASS zbp_i_%s DEFINITION PUBLIC ABSTRACT FINAL FOR BEHAVIOR OF zi_%s.
ENDCLASS.

CLASS zbp_i_%s IMPLEMENTATION.
ENDCLASS.

*----------------------------------------------------------------------*
* Local Handler Class
*----------------------------------------------------------------------*
CLASS lhc_%s DEFINITION INHERITING FROM cl_abap_behavior_handler.
  PRIVATE SECTION.
    METHODS:
      get_instance_authorizations FOR INSTANCE AUTHORIZATION
        IMPORTING keys REQUEST requested_authorizations FOR %s RESULT result,

      setID FOR DETERMINE ON SAVE
        IMPORTING keys FOR %s~setID,

      setDefaults FOR DETERMINE ON MODIFY
        IMPORTING keys FOR %s~setDefaults,

      validateStatus FOR VALIDATE ON SAVE
        IMPORTING keys FOR %s~validateStatus,

      validateAmount FOR VALIDATE ON SAVE
        IMPORTING keys FOR %s~validateAmount,

      approve FOR MODIFY
        IMPORTING keys FOR ACTION %s~approve RESULT result,

      reject FOR MODIFY
        IMPORTING keys FOR ACTION %s~reject RESULT result,

      get_instance_features FOR INSTANCE FEATURES
        IMPORTING keys REQUEST requested_features FOR %s RESULT result.
ENDCLASS.

CLASS lhc_%s IMPLEMENTATION.

  METHOD get_instance_authorizations.
    \" Implement authorization check
    READ ENTITIES OF zi_%s IN LOCAL MODE
      ENTITY %s
      ALL FIELDS WITH CORRESPONDING #( keys )
      RESULT DATA(lt_data).

    LOOP AT lt_data ASSIGNING FIELD-SYMBOL(<fs_data>).
      APPEND VALUE #(
        %%tky = <fs_data>-%%tky
        %%update = if_abap_behv=>auth-allowed
        %%delete = if_abap_behv=>auth-allowed
        %%action-approve = COND #( WHEN <fs_data>-Status = '01'
                                   THEN if_abap_behv=>auth-allowed
                                   ELSE if_abap_behv=>auth-unauthorized )
        %%action-reject = COND #( WHEN <fs_data>-Status = '01'
                                  THEN if_abap_behv=>auth-allowed
                                  ELSE if_abap_behv=>auth-unauthorized )
      ) TO result.
    ENDLOOP.
  ENDMETHOD.

  METHOD setID.
    \" Get max ID and increment
    SELECT SINGLE MAX( id ) FROM z%s INTO @DATA(lv_max_id).

    READ ENTITIES OF zi_%s IN LOCAL MODE
      ENTITY %s
      ALL FIELDS WITH CORRESPONDING #( keys )
      RESULT DATA(lt_data).

    MODIFY ENTITIES OF zi_%s IN LOCAL MODE
      ENTITY %s
      UPDATE FIELDS ( ID )
      WITH VALUE #( FOR ls_data IN lt_data INDEX INTO lv_index
                    ( %%tky = ls_data-%%tky
                      ID = lv_max_id + lv_index ) )
      REPORTED DATA(lt_reported).
  ENDMETHOD.

  METHOD setDefaults.
    READ ENTITIES OF zi_%s IN LOCAL MODE
      ENTITY %s
      ALL FIELDS WITH CORRESPONDING #( keys )
      RESULT DATA(lt_data).

    MODIFY ENTITIES OF zi_%s IN LOCAL MODE
      ENTITY %s
      UPDATE FIELDS ( Status CurrencyCode )
      WITH VALUE #( FOR ls_data IN lt_data
                    WHERE ( Status IS INITIAL OR CurrencyCode IS INITIAL )
                    ( %%tky = ls_data-%%tky
                      Status = COND #( WHEN ls_data-Status IS INITIAL THEN '01' ELSE ls_data-Status )  \" Draft
                      CurrencyCode = COND #( WHEN ls_data-CurrencyCode IS INITIAL THEN 'EUR' ELSE ls_data-CurrencyCode ) ) )
      REPORTED DATA(lt_reported).
  ENDMETHOD.

  METHOD validateStatus.
    READ ENTITIES OF zi_%s IN LOCAL MODE
      ENTITY %s
      FIELDS ( Status )
      WITH CORRESPONDING #( keys )
      RESULT DATA(lt_data).

    LOOP AT lt_data ASSIGNING FIELD-SYMBOL(<fs_data>).
      IF <fs_data>-Status NOT IN VALUE #( ( '01' ) ( '02' ) ( '03' ) ).
        APPEND VALUE #(
          %%tky = <fs_data>-%%tky
          %%msg = new_message_with_text(
            severity = if_abap_behv_message=>severity-error
            text = 'Invalid status. Allowed: 01, 02, 03' )
          %%element-Status = if_abap_behv=>mk-on
        ) TO reported-%s.

        APPEND VALUE #( %%tky = <fs_data>-%%tky ) TO failed-%s.
      ENDIF.
    ENDLOOP.
  ENDMETHOD.

  METHOD validateAmount.
    READ ENTITIES OF zi_%s IN LOCAL MODE
      ENTITY %s
      FIELDS ( Amount )
      WITH CORRESPONDING #( keys )
      RESULT DATA(lt_data).

    LOOP AT lt_data ASSIGNING FIELD-SYMBOL(<fs_data>).
      IF <fs_data>-Amount < 0.
        APPEND VALUE #(
          %%tky = <fs_data>-%%tky
          %%msg = new_message_with_text(
            severity = if_abap_behv_message=>severity-error
            text = 'Amount cannot be negative' )
          %%element-Amount = if_abap_behv=>mk-on
        ) TO reported-%s.

        APPEND VALUE #( %%tky = <fs_data>-%%tky ) TO failed-%s.
      ENDIF.
    ENDLOOP.
  ENDMETHOD.

  METHOD approve.
    MODIFY ENTITIES OF zi_%s IN LOCAL MODE
      ENTITY %s
      UPDATE FIELDS ( Status )
      WITH VALUE #( FOR key IN keys
                    ( %%tky = key-%%tky
                      Status = '02' ) )  \" Approved
      FAILED failed
      REPORTED reported.

    READ ENTITIES OF zi_%s IN LOCAL MODE
      ENTITY %s
      ALL FIELDS WITH CORRESPONDING #( keys )
      RESULT result.
  ENDMETHOD.

  METHOD reject.
    MODIFY ENTITIES OF zi_%s IN LOCAL MODE
      ENTITY %s
      UPDATE FIELDS ( Status )
      WITH VALUE #( FOR key IN keys
                    ( %%tky = key-%%tky
                      Status = '03' ) )  \" Rejected
      FAILED failed
      REPORTED reported.

    READ ENTITIES OF zi_%s IN LOCAL MODE
      ENTITY %s
      ALL FIELDS WITH CORRESPONDING #( keys )
      RESULT result.
  ENDMETHOD.

  METHOD get_instance_features.
    READ ENTITIES OF zi_%s IN LOCAL MODE
      ENTITY %s
      FIELDS ( Status )
      WITH CORRESPONDING #( keys )
      RESULT DATA(lt_data).

    result = VALUE #( FOR ls_data IN lt_data
      ( %%tky = ls_data-%%tky
        %%action-approve = COND #( WHEN ls_data-Status = '01'
                                   THEN if_abap_behv=>fc-o-enabled
                                   ELSE if_abap_behv=>fc-o-disabled )
        %%action-reject = COND #( WHEN ls_data-Status = '01'
                                  THEN if_abap_behv=>fc-o-enabled
                                  ELSE if_abap_behv=>fc-o-disabled ) ) ).
  ENDMETHOD.

ENDCLASS.

*----------------------------------------------------------------------*
* Local Saver Class
*----------------------------------------------------------------------*
CLASS lsc_%s DEFINITION INHERITING FROM cl_abap_behavior_saver.
  PROTECTED SECTION.
    METHODS:
      finalize REDEFINITION,
      check_before_save REDEFINITION,
      save REDEFINITION,
      cleanup REDEFINITION,
      cleanup_finalize REDEFINITION.
ENDCLASS.

CLASS lsc_%s IMPLEMENTATION.

  METHOD finalize.
    \" Add finalization logic if needed
  ENDMETHOD.

  METHOD check_before_save.
    \" Add additional checks before save
  ENDMETHOD.

  METHOD save.
    \" Managed scenario - save is handled by framework
  ENDMETHOD.

  METHOD cleanup.
    \" Add cleanup logic
  ENDMETHOD.

  METHOD cleanup_finalize.
    \" Add cleanup finalization logic
  ENDMETHOD.

ENDCLASS.
""", entityLower, entityLower, entityLower, entityName, entityName, entityName, entityName, entityName,
   entityName, entityName, entityName, entityName, entityName, entityLower, entityName, entityLower,
   entityName, entityLower, entityName, entityLower, entityName, entityLower, entityName, entityLower,
   entityName, entityName, entityName, entityLower, entityName, entityLower, entityName, entityLower,
   entityName, entityLower, entityName, entityLower, entityName, entityLower, entityName, entityLower,
   entityName, entityName, entityName, entityName));

        // Builds the service definition ZUI_<UPPER>, which exposes the projection ZC_<UPPER> under
        // the raw entityName, so clients see the entity set with the same spelling as the behavior
        // alias.
        files.put("zui_" + entityLower + ".srvd.srvdsrv", String.format("""
@EndUserText.label: '%s Service'
define service ZUI_%s {
  expose ZC_%s as %s;
}
""", description, entityUpper, entityUpper, entityName));

        // Builds the OData V4 service binding ZUI_<UPPER>_O4 over the service above. The last two
        // arguments are both entityName, so the binding maps the exposed name to itself. Its file
        // key adds _o4 to the service file name, which keeps it distinct from the service
        // definition key.
        files.put("zui_" + entityLower + "_o4.srvb.srvbsrv", String.format("""
@EndUserText.label: '%s Service Binding'
@ObjectModel.usageType: {
  serviceQuality: #A,
  sizeCategory: #S,
  dataClass: #TRANSACTIONAL
}
define service binding ZUI_%s_O4
  as odata v4
  service ZUI_%s
{
  %s as %s;
}
""", description, entityUpper, entityUpper, entityName, entityName));

        // Returns the map filled above. Each call builds a new map, so a caller may change it
        // without affecting later calls.
        return files;
    }

    // =========================================================================
    // RAP UNMANAGED BUSINESS OBJECT
    // =========================================================================

    public static Map<String, String> getRapUnmanagedBO(String entityName, String description) {
        // Uses the same insertion-ordered map as the managed generator; here nine distinct keys
        // are put, because there is no draft table.
        Map<String, String> files = new LinkedHashMap<>();
        // The lowercase form names the table, the behavior pool and the files, as in the managed
        // generator; for example, "SalesOrder" becomes "salesorder".
        String entityLower = entityName.toLowerCase();
        // The uppercase form names the CDS entities and the service, for example ZI_SALESORDER,
        // while the raw entityName remains the behavior alias.
        String entityUpper = entityName.toUpperCase();

        // Builds a persistent table with the same columns as in the managed generator. The
        // unmanaged handler writes this table directly, through the mapping block and explicit
        // field names such as created_by, so those names must stay in step with the handler
        // template.
        files.put("z" + entityLower + ".tabl.xml", String.format("""
@EndUserText.label : '%s'
@AbapCatalog.enhancement.category : #NOT_EXTENSIBLE
@AbapCatalog.tableCategory : #TRANSPARENT
@AbapCatalog.deliveryClass : #A
@AbapCatalog.dataMaintenance : #RESTRICTED
define table z%s {
  key client            : abap.clnt not null;
  key uuid              : sysuuid_x16 not null;
  id                    : abap.numc(10);
  description           : abap.char(100);
  status                : abap.char(2);
  amount                : abap.curr(15,2);
  currency_code         : abap.cuky;
  @AbapCatalog.anonymized : true
  created_by            : abp_creation_user;
  created_at            : abp_creation_tstmpl;
  @AbapCatalog.anonymized : true
  last_changed_by       : abp_lastchange_user;
  last_changed_at       : abp_lastchange_tstmpl;
  local_last_changed_at : abp_locinst_lastchange_tstmpl;
}
""", description, entityLower));

        // Builds an interface view without a draft association, because this business object has
        // no draft; its fields and @Semantics annotations are otherwise the same as the managed
        // interface view.
        files.put("zi_" + entityLower + ".ddls.asddls", String.format("""
@AccessControl.authorizationCheck: #CHECK
@EndUserText.label: '%s'
define root view entity ZI_%s
  as select from z%s
{
  key uuid              as UUID,
      id                as ID,
      description       as Description,
      status            as Status,
      @Semantics.amount.currencyCode: 'CurrencyCode'
      amount            as Amount,
      currency_code     as CurrencyCode,
      @Semantics.user.createdBy: true
      created_by        as CreatedBy,
      @Semantics.systemDateTime.createdAt: true
      created_at        as CreatedAt,
      @Semantics.user.lastChangedBy: true
      last_changed_by   as LastChangedBy,
      @Semantics.systemDateTime.lastChangedAt: true
      last_changed_at   as LastChangedAt,
      @Semantics.systemDateTime.localInstanceLastChangedAt: true
      local_last_changed_at as LocalLastChangedAt
}
""", description, entityUpper, entityLower));

        // Builds a projection without draft indicator fields. Only CurrencyCode carries a value
        // help here, and ID is searchable without a fuzziness threshold.
        files.put("zc_" + entityLower + ".ddls.asddls", String.format("""
@AccessControl.authorizationCheck: #CHECK
@EndUserText.label: '%s - Projection'
@Metadata.allowExtensions: true
@Search.searchable: true
@ObjectModel.semanticKey: ['ID']
define root view entity ZC_%s
  provider contract transactional_query
  as projection on ZI_%s
{
  key UUID,
      @Search.defaultSearchElement: true
      ID,
      @Search.defaultSearchElement: true
      Description,
      Status,
      Amount,
      @Consumption.valueHelpDefinition: [{ entity: { name: 'I_Currency', element: 'Currency' } }]
      CurrencyCode,
      CreatedBy,
      CreatedAt,
      LastChangedBy,
      LastChangedAt,
      LocalLastChangedAt
}
""", description, entityUpper, entityUpper));

        // Builds a metadata extension with the same facets, positions and AdminData field group as
        // the managed one, written as compact one-line annotations; Status has no criticality
        // here. The arguments are description twice (for typeName and for the plural with a
        // trailing s) and entityUpper.
        files.put("zc_" + entityLower + ".ddlx.asddlxs", String.format("""
@Metadata.layer: #CUSTOMER
@UI: {
  headerInfo: {
    typeName: '%s',
    typeNamePlural: '%ss',
    title: { type: #STANDARD, value: 'Description' },
    description: { type: #STANDARD, value: 'ID' }
  }
}
annotate view ZC_%s with
{
  @UI.facet: [
    { id: 'GeneralInfo', purpose: #STANDARD, type: #IDENTIFICATION_REFERENCE, label: 'General Information', position: 10 },
    { id: 'AdminData', purpose: #STANDARD, type: #FIELDGROUP_REFERENCE, label: 'Administrative Data', position: 20, targetQualifier: 'AdminData' }
  ]

  @UI.hidden: true
  UUID;
  @UI: { lineItem: [{ position: 10, importance: #HIGH }], identification: [{ position: 10 }], selectionField: [{ position: 10 }] }
  ID;
  @UI: { lineItem: [{ position: 20, importance: #HIGH }], identification: [{ position: 20 }], selectionField: [{ position: 20 }] }
  Description;
  @UI: { lineItem: [{ position: 30, importance: #MEDIUM }], identification: [{ position: 30 }], selectionField: [{ position: 30 }] }
  Status;
  @UI: { lineItem: [{ position: 40, importance: #MEDIUM }], identification: [{ position: 40 }] }
  Amount;
  @UI.identification: [{ position: 50 }]
  CurrencyCode;
  @UI.fieldGroup: [{ qualifier: 'AdminData', position: 10 }]
  CreatedBy;
  @UI.fieldGroup: [{ qualifier: 'AdminData', position: 20 }]
  CreatedAt;
  @UI.fieldGroup: [{ qualifier: 'AdminData', position: 30 }]
  LastChangedBy;
  @UI.fieldGroup: [{ qualifier: 'AdminData', position: 40 }]
  LastChangedAt;
}
""", description, description, entityUpper));

        // Builds the unmanaged behavior definition. With no draft and no managed numbering, the
        // generated handler's create supplies the UUID itself. lock master has no total etag, and
        // LocalLastChangedAt remains the etag master. The arguments are the pool name (lower), the
        // entity name (upper), the alias (raw), and then the table name twice, for the persistent
        // table and for the mapping.
        files.put("zi_" + entityLower + ".bdef.asbdef", String.format("""
unmanaged implementation in class zbp_i_%s unique;
strict ( 2 );

define behavior for ZI_%s alias %s
persistent table z%s
etag master LocalLastChangedAt
lock master
authorization master ( instance )
{
  create;
  update;
  delete;

  action ( features : instance ) approve result [1] $self;
  action ( features : instance ) reject result [1] $self;

  determination setID on save { create; }
  determination setDefaults on modify { create; }

  validation validateStatus on save { field Status; create; update; }
  validation validateAmount on save { field Amount; create; update; }

  field ( readonly ) UUID, CreatedBy, CreatedAt, LastChangedBy, LastChangedAt, LocalLastChangedAt;
  field ( mandatory ) Description;

  mapping for z%s
  {
    UUID = uuid;
    ID = id;
    Description = description;
    Status = status;
    Amount = amount;
    CurrencyCode = currency_code;
    CreatedBy = created_by;
    CreatedAt = created_at;
    LastChangedBy = last_changed_by;
    LastChangedAt = last_changed_at;
    LocalLastChangedAt = local_last_changed_at;
  }
}
""", entityLower, entityUpper, entityName, entityLower, entityLower));

        // Builds the projection behavior, which forwards create, update, delete and the two
        // actions. With no draft, no draft actions are listed, and each name must exist in the
        // interface behavior above.
        files.put("zc_" + entityLower + ".bdef.asbdef", String.format("""
projection;
strict ( 2 );

define behavior for ZC_%s alias %s
{
  use create;
  use update;
  use delete;

  use action approve;
  use action reject;
}
""", entityUpper, entityName));

        // Builds the behavior pool for the unmanaged object. create maps each entity to a table
        // row through the mapping block and takes a new UUID from cl_system_uuid when none was
        // supplied. It stamps creator and changer with sy-uname and one shared timestamp, records
        // the %cid-to-uuid pair in mapped, and inserts all rows at once. update reads each row and
        // overlays only the fields flagged USING CONTROL, then stamps the change fields again;
        // rows that are not found are skipped. Arguments fill the placeholders left to right: too
        // few makes String.format throw MissingFormatArgumentException, and extras are ignored.
        files.put("zbp_i_" + entityLower + ".clas.abap", String.format("""
CLASS zbp_i_%s DEFINITION PUBLIC ABSTRACT FINAL FOR BEHAVIOR OF zi_%s.
ENDCLASS.

CLASS zbp_i_%s IMPLEMENTATION.
ENDCLASS.

*----------------------------------------------------------------------*
* Local Handler Class (unmanaged - reads/writes to internal buffer)
*----------------------------------------------------------------------*
CLASS lhc_%s DEFINITION INHERITING FROM cl_abap_behavior_handler.
  PRIVATE SECTION.
    METHODS:
      get_instance_authorizations FOR INSTANCE AUTHORIZATION
        IMPORTING keys REQUEST requested_authorizations FOR %s RESULT result,
      create FOR MODIFY
        IMPORTING entities FOR CREATE %s,
      update FOR MODIFY
        IMPORTING entities FOR UPDATE %s,
      delete FOR MODIFY
        IMPORTING keys FOR DELETE %s,
      read FOR READ
        IMPORTING keys FOR READ %s RESULT result,
      lock FOR LOCK
        IMPORTING keys FOR LOCK %s,
      setID FOR DETERMINE ON SAVE
        IMPORTING keys FOR %s~setID,
      setDefaults FOR DETERMINE ON MODIFY
        IMPORTING keys FOR %s~setDefaults,
      validateStatus FOR VALIDATE ON SAVE
        IMPORTING keys FOR %s~validateStatus,
      validateAmount FOR VALIDATE ON SAVE
        IMPORTING keys FOR %s~validateAmount,
      approve FOR MODIFY
        IMPORTING keys FOR ACTION %s~approve RESULT result,
      reject FOR MODIFY
        IMPORTING keys FOR ACTION %s~reject RESULT result,
      get_instance_features FOR INSTANCE FEATURES
        IMPORTING keys REQUEST requested_features FOR %s RESULT result.
ENDCLASS.

CLASS lhc_%s IMPLEMENTATION.

  METHOD get_instance_authorizations.
    READ ENTITIES OF zi_%s IN LOCAL MODE
      ENTITY %s
      ALL FIELDS WITH CORRESPONDING #( keys )
      RESULT DATA(lt_data).
    LOOP AT lt_data ASSIGNING FIELD-SYMBOL(<fs_data>).
      APPEND VALUE #(
        %%tky = <fs_data>-%%tky
        %%update = if_abap_behv=>auth-allowed
        %%delete = if_abap_behv=>auth-allowed
      ) TO result.
    ENDLOOP.
  ENDMETHOD.

  METHOD create.
    DATA lt_create TYPE TABLE OF z%s.
    LOOP AT entities ASSIGNING FIELD-SYMBOL(<fs_entity>).
      DATA(ls_db) = CORRESPONDING z%s( <fs_entity> MAPPING FROM ENTITY ).
      \" Generate UUID if not provided
      IF ls_db-uuid IS INITIAL.
        TRY.
            ls_db-uuid = cl_system_uuid=>create_uuid_x16_static( ).
          CATCH cx_uuid_error.
        ENDTRY.
      ENDIF.
      ls_db-created_by = sy-uname.
      GET TIME STAMP FIELD ls_db-created_at.
      ls_db-last_changed_by = sy-uname.
      ls_db-last_changed_at = ls_db-created_at.
      ls_db-local_last_changed_at = ls_db-created_at.
      APPEND ls_db TO lt_create.
      \" Map back keys
      APPEND VALUE #( %%cid = <fs_entity>-%%cid uuid = ls_db-uuid ) TO mapped-%s.
    ENDLOOP.
    INSERT z%s FROM TABLE @lt_create.
  ENDMETHOD.

  METHOD update.
    DATA lt_update TYPE TABLE OF z%s.
    LOOP AT entities ASSIGNING FIELD-SYMBOL(<fs_entity>).
      SELECT SINGLE * FROM z%s WHERE uuid = @<fs_entity>-uuid INTO @DATA(ls_db).
      IF sy-subrc = 0.
        ls_db = CORRESPONDING #( BASE ( ls_db ) <fs_entity> MAPPING FROM ENTITY USING CONTROL ).
        ls_db-last_changed_by = sy-uname.
        GET TIME STAMP FIELD ls_db-last_changed_at.
        ls_db-local_last_changed_at = ls_db-last_changed_at.
        APPEND ls_db TO lt_update.
      ENDIF.
    ENDLOOP.
    MODIFY z%s FROM TABLE @lt_update.
  ENDMETHOD.

  METHOD delete.
    LOOP AT keys ASSIGNING FIELD-SYMBOL(<fs_key>).
      DELETE FROM z%s WHERE uuid = @<fs_key>-uuid.
    ENDLOOP.
  ENDMETHOD.

  METHOD read.
    SELECT * FROM z%s
      FOR ALL ENTRIES IN @keys
      WHERE uuid = @keys-uuid
      INTO TABLE @DATA(lt_db).
    result = CORRESPONDING #( lt_db MAPPING TO ENTITY ).
  ENDMETHOD.

  METHOD lock.
    \" Implement pessimistic locking if needed
    \" For now, optimistic locking via etag is sufficient
  ENDMETHOD.

  METHOD setID.
    SELECT SINGLE MAX( id ) FROM z%s INTO @DATA(lv_max_id).
    MODIFY ENTITIES OF zi_%s IN LOCAL MODE
      ENTITY %s
      UPDATE FIELDS ( ID )
      WITH VALUE #( FOR key IN keys INDEX INTO lv_index ( %%tky = key-%%tky ID = lv_max_id + lv_index ) )
      REPORTED DATA(lt_reported).
  ENDMETHOD.

  METHOD setDefaults.
    READ ENTITIES OF zi_%s IN LOCAL MODE
      ENTITY %s FIELDS ( Status CurrencyCode ) WITH CORRESPONDING #( keys ) RESULT DATA(lt_data).
    MODIFY ENTITIES OF zi_%s IN LOCAL MODE
      ENTITY %s
      UPDATE FIELDS ( Status CurrencyCode )
      WITH VALUE #( FOR ls_data IN lt_data WHERE ( Status IS INITIAL OR CurrencyCode IS INITIAL )
                    ( %%tky = ls_data-%%tky
                      Status = COND #( WHEN ls_data-Status IS INITIAL THEN '01' ELSE ls_data-Status )
                      CurrencyCode = COND #( WHEN ls_data-CurrencyCode IS INITIAL THEN 'EUR' ELSE ls_data-CurrencyCode ) ) )
      REPORTED DATA(lt_reported).
  ENDMETHOD.

  METHOD validateStatus.
    READ ENTITIES OF zi_%s IN LOCAL MODE
      ENTITY %s FIELDS ( Status ) WITH CORRESPONDING #( keys ) RESULT DATA(lt_data).
    LOOP AT lt_data ASSIGNING FIELD-SYMBOL(<fs_data>).
      IF <fs_data>-Status NOT IN VALUE #( ( '01' ) ( '02' ) ( '03' ) ).
        APPEND VALUE #( %%tky = <fs_data>-%%tky ) TO failed-%s.
        APPEND VALUE #( %%tky = <fs_data>-%%tky
          %%msg = new_message_with_text( severity = if_abap_behv_message=>severity-error text = 'Invalid status' )
        ) TO reported-%s.
      ENDIF.
    ENDLOOP.
  ENDMETHOD.

  METHOD validateAmount.
    READ ENTITIES OF zi_%s IN LOCAL MODE
      ENTITY %s FIELDS ( Amount ) WITH CORRESPONDING #( keys ) RESULT DATA(lt_data).
    LOOP AT lt_data ASSIGNING FIELD-SYMBOL(<fs_data>).
      IF <fs_data>-Amount < 0.
        APPEND VALUE #( %%tky = <fs_data>-%%tky ) TO failed-%s.
        APPEND VALUE #( %%tky = <fs_data>-%%tky
          %%msg = new_message_with_text( severity = if_abap_behv_message=>severity-error text = 'Amount must be positive' )
        ) TO reported-%s.
      ENDIF.
    ENDLOOP.
  ENDMETHOD.

  METHOD approve.
    MODIFY ENTITIES OF zi_%s IN LOCAL MODE
      ENTITY %s UPDATE FIELDS ( Status )
      WITH VALUE #( FOR key IN keys ( %%tky = key-%%tky Status = '02' ) )
      FAILED failed REPORTED reported.
    READ ENTITIES OF zi_%s IN LOCAL MODE
      ENTITY %s ALL FIELDS WITH CORRESPONDING #( keys ) RESULT result.
  ENDMETHOD.

  METHOD reject.
    MODIFY ENTITIES OF zi_%s IN LOCAL MODE
      ENTITY %s UPDATE FIELDS ( Status )
      WITH VALUE #( FOR key IN keys ( %%tky = key-%%tky Status = '03' ) )
      FAILED failed REPORTED reported.
    READ ENTITIES OF zi_%s IN LOCAL MODE
      ENTITY %s ALL FIELDS WITH CORRESPONDING #( keys ) RESULT result.
  ENDMETHOD.

  METHOD get_instance_features.
    READ ENTITIES OF zi_%s IN LOCAL MODE
      ENTITY %s FIELDS ( Status ) WITH CORRESPONDING #( keys ) RESULT DATA(lt_data).
    result = VALUE #( FOR ls_data IN lt_data
      ( %%tky = ls_data-%%tky
        %%action-approve = COND #( WHEN ls_data-Status = '01' THEN if_abap_behv=>fc-o-enabled ELSE if_abap_behv=>fc-o-disabled )
        %%action-reject = COND #( WHEN ls_data-Status = '01' THEN if_abap_behv=>fc-o-enabled ELSE if_abap_behv=>fc-o-disabled ) ) ).
  ENDMETHOD.

ENDCLASS.
""", entityLower, entityLower, entityLower, entityName, entityName, entityName, entityName, entityName,
   entityName, entityName, entityName, entityName, entityName, entityName, entityName, entityName,
   entityName, entityName, entityLower, entityName, entityLower, entityLower, entityName, entityLower,
   entityLower, entityLower, entityLower, entityLower, entityLower, entityLower, entityLower, entityName,
   entityLower, entityName, entityLower, entityName, entityLower, entityName, entityName, entityName,
   entityLower, entityName, entityName, entityName, entityLower, entityName, entityLower, entityName,
   entityLower, entityName, entityLower, entityName, entityLower, entityName));

        // Builds a service definition that exposes ZC_<UPPER> under the raw entityName, as in the
        // managed generator.
        files.put("zui_" + entityLower + ".srvd.srvdsrv", String.format("""
@EndUserText.label: '%s Service'
define service ZUI_%s {
  expose ZC_%s as %s;
}
""", description, entityUpper, entityUpper, entityName));

        // Builds an OData V4 binding with the same name pattern and usage type as the managed one,
        // written as a one-line annotation.
        files.put("zui_" + entityLower + "_o4.srvb.srvbsrv", String.format("""
@EndUserText.label: '%s Service Binding'
@ObjectModel.usageType: { serviceQuality: #A, sizeCategory: #S, dataClass: #TRANSACTIONAL }
define service binding ZUI_%s_O4
  as odata v4
  service ZUI_%s
{
  %s as %s;
}
""", description, entityUpper, entityUpper, entityName, entityName));

        // Returns the nine-entry map; a new map is built on every call.
        return files;
    }

    // =========================================================================
    // RAP ABSTRACT ENTITY
    // =========================================================================

    public static String getAbstractEntity(String entityName, String description) {
        // Only the uppercase form is needed, for the entity name ZA_<UPPER>; for example,
        // "SalesOrder" gives ZA_SALESORDER.
        String entityUpper = entityName.toUpperCase();

        // Builds an abstract entity with no data source: a structure type holding the business
        // fields plus Message, Severity and Timestamp elements. description fills the label and
        // entityUpper the name. The result is a single String, not a map, because it is one
        // artifact.
        return String.format("""
@EndUserText.label: '%s'
define abstract entity ZA_%s
{
  key UUID        : sysuuid_x16;
      ID          : abap.numc(10);
      Description : abap.char(100);
      Status      : abap.char(2);
      Amount      : abap.curr(15,2);
      CurrencyCode : abap.cuky;
      Message     : abap.char(255);
      Severity    : abap.char(1);
      Timestamp   : tzntstmpl;
}
""", description, entityUpper);
    }

    // =========================================================================
    // RAP CUSTOM ENTITY (Query Provider)
    // =========================================================================

    public static Map<String, String> getRapCustomEntities(String entityName, String description) {
        // Creates an insertion-ordered map that holds four artifacts: the custom entity, its query
        // class, the service definition and the binding.
        Map<String, String> files = new LinkedHashMap<>();
        // The lowercase form names the query class and its file, and the table the class reads
        // from, for example zcl_salesorder_query.
        String entityLower = entityName.toLowerCase();
        // The uppercase form names the custom entity, the implementedBy reference and the service,
        // for example ZI_SALESORDER and ZCL_SALESORDER_QUERY.
        String entityUpper = entityName.toUpperCase();

        // Builds the custom entity ZI_<UPPER>, which has no SQL source:
        // @ObjectModel.query.implementedBy names ZCL_<UPPER>_QUERY as the class that supplies its
        // rows. The query class's SELECT aliases its columns to these element names and fills its
        // rows INTO CORRESPONDING FIELDS, so renaming an element requires renaming its alias there
        // too. The arguments are description and then entityUpper twice.
        files.put("zi_" + entityLower + ".ddls.asddls", String.format("""
@EndUserText.label: '%s'
@ObjectModel.query.implementedBy: 'ABAP:ZCL_%s_QUERY'
define custom entity ZI_%s
{
  key UUID        : sysuuid_x16;
      ID          : abap.numc(10);
      Description : abap.char(100);
      Status      : abap.char(2);
      @Semantics.amount.currencyCode: 'CurrencyCode'
      Amount      : abap.curr(15,2);
      CurrencyCode : abap.cuky;
      @Semantics.user.createdBy: true
      CreatedBy   : abp_creation_user;
      @Semantics.systemDateTime.createdAt: true
      CreatedAt   : abp_creation_tstmpl;
}
""", description, entityUpper, entityUpper));

        // The class name zcl_<lower>_query refers to the same object as 'ABAP:ZCL_<UPPER>_QUERY'
        // in the custom entity, because ABAP object names are not case-sensitive. Page size and
        // offset from the request go directly into UP TO and OFFSET. Arguments: lower, lower, then
        // upper for the row type zi_, then lower for the source table and again for its count.
        files.put("zcl_" + entityLower + "_query.clas.abap", String.format("""
CLASS zcl_%s_query DEFINITION PUBLIC FINAL CREATE PUBLIC.
  PUBLIC SECTION.
    INTERFACES if_rap_query_provider.
ENDCLASS.

CLASS zcl_%s_query IMPLEMENTATION.

  METHOD if_rap_query_provider~select.
    \" Get request details
    DATA(lo_request)  = io_request.
    DATA(lo_response) = io_response.
    DATA(lt_filter)   = lo_request->get_filter( )->get_as_ranges( ).
    DATA(lv_top)      = lo_request->get_paging( )->get_page_size( ).
    DATA(lv_skip)     = lo_request->get_paging( )->get_offset( ).
    DATA(lt_sort)     = lo_request->get_sort_elements( ).
    DATA(lt_fields)   = lo_request->get_requested_elements( ).

    \" === Implement your data retrieval logic here ===
    \" Example: Read from database, call RFC, consume API, etc.
    DATA lt_result TYPE STANDARD TABLE OF zi_%s.

    \" Placeholder: Read from a database table
    SELECT FROM z%s
      FIELDS uuid AS UUID,
             id AS ID,
             description AS Description,
             status AS Status,
             amount AS Amount,
             currency_code AS CurrencyCode,
             created_by AS CreatedBy,
             created_at AS CreatedAt
      ORDER BY uuid
      INTO CORRESPONDING FIELDS OF TABLE @lt_result
      UP TO @lv_top ROWS
      OFFSET @lv_skip.

    \" Apply filters from lt_filter if needed
    \" Apply sorting from lt_sort if needed

    \" Set total count for $count
    IF lo_request->is_total_numb_of_rec_requested( ).
      SELECT COUNT( * ) FROM z%s INTO @DATA(lv_count).
      lo_response->set_total_number_of_records( lv_count ).
    ENDIF.

    \" Return data
    lo_response->set_data( lt_result ).
  ENDMETHOD.

ENDCLASS.
""", entityLower, entityLower, entityUpper, entityLower, entityLower));

        // Builds a service definition that exposes the custom entity ZI_<UPPER> directly, because
        // this set has no projection layer.
        files.put("zui_" + entityLower + ".srvd.srvdsrv", String.format("""
@EndUserText.label: '%s Service'
define service ZUI_%s {
  expose ZI_%s as %s;
}
""", description, entityUpper, entityUpper, entityName));

        // Builds a binding with dataClass #MIXED, unlike the #TRANSACTIONAL bindings of the two
        // business objects; its names follow the same ZUI_<UPPER>_O4 pattern.
        files.put("zui_" + entityLower + "_o4.srvb.srvbsrv", String.format("""
@EndUserText.label: '%s Service Binding'
@ObjectModel.usageType: { serviceQuality: #A, sizeCategory: #S, dataClass: #MIXED }
define service binding ZUI_%s_O4
  as odata v4
  service ZUI_%s
{
  %s as %s;
}
""", description, entityUpper, entityUpper, entityName, entityName));

        // Returns the four-entry map.
        return files;
    }

    // =========================================================================
    // CDS VIEW ENTITY WITH ASSOCIATIONS
    // =========================================================================

    public static String getCdsViewEntityWithAssociations(String viewName, String tableName,
            String assocTable, String description) {

        // Builds a view entity with two [0..1] associations: one to assocTable on AssocKey = Key,
        // and one to I_Currency on CurrencyCode. The source column names key_field, assoc_key,
        // description, amount, currency_code and status are fixed, so tableName must provide them
        // and assocTable must have an element named Key. The case expressions decode status: '02'
        // gives 'Approved' and criticality 3, '03' gives 'Rejected' and 1, '01' gives 'Draft' and
        // 0, and anything else gives 'Unknown' and 0.
        return String.format("""
@AccessControl.authorizationCheck: #CHECK
@EndUserText.label: '%s'
@Metadata.ignorePropagatedAnnotations: true
@ObjectModel.usageType: {
  serviceQuality: #X,
  sizeCategory: #S,
  dataClass: #MIXED
}
define view entity %s
  as select from %s as _Main

  association [0..1] to %s as _Assoc
    on $projection.AssocKey = _Assoc.Key

  association [0..1] to I_Currency as _Currency
    on $projection.CurrencyCode = _Currency.Currency
{
  key _Main.key_field     as KeyField,
      _Main.assoc_key     as AssocKey,
      _Main.description   as Description,

      @Semantics.amount.currencyCode: 'CurrencyCode'
      _Main.amount        as Amount,
      _Main.currency_code as CurrencyCode,

      // Virtual Elements
      case _Main.status
        when '01' then 'Draft'
        when '02' then 'Approved'
        when '03' then 'Rejected'
        else 'Unknown'
      end                 as StatusText,

      // Criticality for UI
      case _Main.status
        when '01' then 0  // None
        when '02' then 3  // Positive
        when '03' then 1  // Negative
        else 0
      end                 as StatusCriticality,

      // Associations
      _Assoc,
      _Currency
}
""", description, viewName, tableName, assocTable);
    }

    // =========================================================================
    // CDS HIERARCHY VIEW
    // =========================================================================

    public static String getCdsHierarchyView(String viewName, String tableName, String description) {

        // Builds a parent-child hierarchy over tableName, which must offer UUID, ParentUUID,
        // SortOrder and a child-to-parent association named _Parent. Rows whose ParentUUID is
        // initial become root nodes, and siblings are ordered by SortOrder. The $node fields
        // expose rank, subtree size, parent rank, level and the cycle and orphan flags. The
        // arguments are description, viewName and tableName.
        return String.format("""
@AccessControl.authorizationCheck: #CHECK
@EndUserText.label: '%s - Hierarchy'
define hierarchy %s
  as parent child hierarchy(
    source %s
    child to parent association _Parent
    start where ParentUUID is initial
    siblings order by SortOrder
  )
{
  key UUID,
      ParentUUID,
      $node.hierarchy_rank        as HierarchyRank,
      $node.hierarchy_tree_size   as HierarchyTreeSize,
      $node.hierarchy_parent_rank as HierarchyParentRank,
      $node.hierarchy_level       as HierarchyLevel,
      $node.hierarchy_is_cycle    as HierarchyIsCycle,
      $node.hierarchy_is_orphan   as HierarchyIsOrphan,

      Description,
      SortOrder
}
""", description, viewName, tableName);
    }

    // =========================================================================
    // CLEAN CORE WRAPPER CLASS
    // =========================================================================

    public static String getCleanCoreWrapper(String className, String legacyFM, String description) {

        // Builds a wrapper class around a function module. main runs execute with 'Test' and 1 and
        // writes either the result or the error text. execute raises cx_abap_invalid_value when
        // param1 is initial. call_legacy_fm calls the module named by legacyFM using the fixed
        // parameters iv_param1, iv_param2, ev_result and es_return, and raises on any nonzero
        // sy-subrc. map_output sets success to false only for return type 'E' or 'A', so 'W'
        // counts as success. The arguments are description, legacyFM, className twice and
        // legacyFM.
        return String.format("""
"! <p class="shorttext synchronized">%s</p>
"! Clean Core wrapper for legacy function module %s
CLASS %s DEFINITION
  PUBLIC
  FINAL
  CREATE PUBLIC.

  PUBLIC SECTION.
    INTERFACES if_oo_adt_classrun.

    TYPES: BEGIN OF ty_input,
             param1 TYPE string,
             param2 TYPE i,
           END OF ty_input.

    TYPES: BEGIN OF ty_output,
             result TYPE string,
             success TYPE abap_bool,
             messages TYPE string_table,
           END OF ty_output.

    "! <p class="shorttext synchronized">Execute wrapper</p>
    "! @parameter is_input | Input parameters
    "! @parameter rs_output | Output result
    "! @raising cx_static_check | Processing error
    METHODS execute
      IMPORTING is_input TYPE ty_input
      RETURNING VALUE(rs_output) TYPE ty_output
      RAISING cx_static_check.

  PROTECTED SECTION.

  PRIVATE SECTION.
    METHODS call_legacy_fm
      IMPORTING is_input TYPE ty_input
      RETURNING VALUE(rs_output) TYPE ty_output
      RAISING cx_static_check.

    METHODS map_input
      IMPORTING is_input TYPE ty_input
      EXPORTING ev_param1 TYPE char100
                ev_param2 TYPE i.

    METHODS map_output
      IMPORTING iv_result TYPE char200
                iv_return TYPE bapiret2
      RETURNING VALUE(rs_output) TYPE ty_output.
ENDCLASS.

CLASS %s IMPLEMENTATION.

  METHOD if_oo_adt_classrun~main.
    TRY.
        DATA(ls_input) = VALUE ty_input( param1 = 'Test' param2 = 1 ).
        DATA(ls_output) = execute( ls_input ).

        out->write( |Result: { ls_output-result }| ).
        out->write( |Success: { ls_output-success }| ).

      CATCH cx_static_check INTO DATA(lx_error).
        out->write( |Error: { lx_error->get_text( ) }| ).
    ENDTRY.
  ENDMETHOD.

  METHOD execute.
    \" Input validation
    IF is_input-param1 IS INITIAL.
      RAISE EXCEPTION TYPE cx_abap_invalid_value
        EXPORTING textid = cx_abap_invalid_value=>cx_abap_invalid_value.
    ENDIF.

    \" Call legacy function module
    rs_output = call_legacy_fm( is_input ).
  ENDMETHOD.

  METHOD call_legacy_fm.
    DATA: lv_param1 TYPE char100,
          lv_param2 TYPE i,
          lv_result TYPE char200,
          ls_return TYPE bapiret2.

    \" Map input to legacy format
    map_input(
      EXPORTING is_input = is_input
      IMPORTING ev_param1 = lv_param1
                ev_param2 = lv_param2 ).

    \" Call legacy FM (wrapped for Clean Core)
    CALL FUNCTION '%s'
      EXPORTING
        iv_param1 = lv_param1
        iv_param2 = lv_param2
      IMPORTING
        ev_result = lv_result
        es_return = ls_return
      EXCEPTIONS
        error_occurred = 1
        OTHERS = 2.

    IF sy-subrc <> 0.
      RAISE EXCEPTION TYPE cx_abap_invalid_value.
    ENDIF.

    \" Map output to clean format
    rs_output = map_output(
      iv_result = lv_result
      iv_return = ls_return ).
  ENDMETHOD.

  METHOD map_input.
    ev_param1 = is_input-param1.
    ev_param2 = is_input-param2.
  ENDMETHOD.

  METHOD map_output.
    rs_output-result = iv_result.
    rs_output-success = xsdbool( iv_return-type <> 'E' AND iv_return-type <> 'A' ).

    IF iv_return-message IS NOT INITIAL.
      APPEND iv_return-message TO rs_output-messages.
    ENDIF.
  ENDMETHOD.

ENDCLASS.
""", description, legacyFM, className, className, legacyFM);
    }

    // =========================================================================
    // FIORI ELEMENTS ANNOTATIONS
    // =========================================================================

    public static String getFioriElementsAnnotations(String entityName, String description) {

        // Builds the full metadata extension for ZC_ plus the uppercased entityName. Each
        // #COLLECTION section groups a child #FIELDGROUP_REFERENCE through parentId. Each child's
        // targetQualifier (HeaderData, GeneralData, FinancialData, AdminData) selects the fields
        // annotated with the same fieldGroup qualifier, so a qualifier must be renamed on both
        // sides together. The list is sorted by ID descending, and Status is shown with an icon
        // driven by StatusCriticality. description fills typeName and the plural, which has a
        // trailing s.
        return String.format("""
@Metadata.layer: #CUSTOMER
@UI: {
  headerInfo: {
    typeName: '%s',
    typeNamePlural: '%ss',
    title: { type: #STANDARD, value: 'Description' },
    description: { type: #STANDARD, value: 'ID' },
    imageUrl: 'ImageURL'
  },
  presentationVariant: [{
    sortOrder: [{ by: 'ID', direction: #DESC }],
    visualizations: [{ type: #AS_LINEITEM }]
  }],
  selectionVariant: [{
    id: 'Default',
    text: 'All Items'
  }]
}
annotate view ZC_%s with
{
  // ===== FACETS (Object Page Layout) =====
  @UI.facet: [
    // Header Facet - Key Data
    {
      id: 'HeaderFacet',
      purpose: #HEADER,
      type: #FIELDGROUP_REFERENCE,
      targetQualifier: 'HeaderData',
      position: 10
    },
    // General Info Section
    {
      id: 'GeneralSection',
      purpose: #STANDARD,
      type: #COLLECTION,
      label: 'General Information',
      position: 10
    },
    {
      id: 'GeneralFacet',
      parentId: 'GeneralSection',
      purpose: #STANDARD,
      type: #FIELDGROUP_REFERENCE,
      targetQualifier: 'GeneralData',
      position: 10
    },
    // Financial Section
    {
      id: 'FinancialSection',
      purpose: #STANDARD,
      type: #COLLECTION,
      label: 'Financial Data',
      position: 20
    },
    {
      id: 'FinancialFacet',
      parentId: 'FinancialSection',
      purpose: #STANDARD,
      type: #FIELDGROUP_REFERENCE,
      targetQualifier: 'FinancialData',
      position: 10
    },
    // Admin Section
    {
      id: 'AdminSection',
      purpose: #STANDARD,
      type: #COLLECTION,
      label: 'Administrative Data',
      position: 30
    },
    {
      id: 'AdminFacet',
      parentId: 'AdminSection',
      purpose: #STANDARD,
      type: #FIELDGROUP_REFERENCE,
      targetQualifier: 'AdminData',
      position: 10
    }
  ]

  // ===== FIELD ANNOTATIONS =====

  @UI.hidden: true
  UUID;

  @UI: {
    lineItem: [{ position: 10, importance: #HIGH }],
    identification: [{ position: 10 }],
    selectionField: [{ position: 10 }],
    fieldGroup: [{ qualifier: 'HeaderData', position: 10 }]
  }
  ID;

  @UI: {
    lineItem: [{ position: 20, importance: #HIGH }],
    identification: [{ position: 20 }],
    selectionField: [{ position: 20 }],
    fieldGroup: [{ qualifier: 'GeneralData', position: 10 }]
  }
  Description;

  @UI: {
    lineItem: [{
      position: 30,
      importance: #HIGH,
      criticality: 'StatusCriticality',
      criticalityRepresentation: #WITH_ICON
    }],
    identification: [{ position: 30, criticality: 'StatusCriticality' }],
    selectionField: [{ position: 30 }],
    fieldGroup: [{ qualifier: 'GeneralData', position: 20 }],
    textArrangement: #TEXT_ONLY
  }
  Status;

  @UI: {
    lineItem: [{ position: 40, importance: #MEDIUM }],
    identification: [{ position: 40 }],
    fieldGroup: [{ qualifier: 'FinancialData', position: 10 }]
  }
  Amount;

  @UI: {
    identification: [{ position: 50, hidden: true }],
    fieldGroup: [{ qualifier: 'FinancialData', position: 20 }]
  }
  CurrencyCode;

  @UI.fieldGroup: [{ qualifier: 'AdminData', position: 10, label: 'Created By' }]
  CreatedBy;

  @UI.fieldGroup: [{ qualifier: 'AdminData', position: 20, label: 'Created On' }]
  CreatedAt;

  @UI.fieldGroup: [{ qualifier: 'AdminData', position: 30, label: 'Changed By' }]
  LastChangedBy;

  @UI.fieldGroup: [{ qualifier: 'AdminData', position: 40, label: 'Changed On' }]
  LastChangedAt;
}
""", description, description, entityName.toUpperCase());
    }

    // =========================================================================
    // RAP UNIT TEST
    // =========================================================================

    public static String getRapUnitTest(String entityName, String description) {
        // The lowercase form names the test class ltcl_<lower>_test, the table type z<lower> used
        // for the test data, and the interface entity in MODIFY and READ ENTITIES.
        String entityLower = entityName.toLowerCase();
        // The uppercase form goes only to the test environment factories, as 'ZI_<UPPER>' for the
        // CDS double and 'Z<UPPER>' for the table double.
        String entityUpper = entityName.toUpperCase();

        // Builds an ABAP Unit test class. class_setup creates a CDS double for ZI_<UPPER> and an
        // SQL double for Z<UPPER>. setup clears both and inserts one row with status '01', amount
        // 100.00 EUR and a fresh UUID kept in test_uuid, which the update, delete, approve and
        // reject tests address. teardown discards pending changes with ROLLBACK ENTITIES. The
        // negative-amount test checks reported messages only after COMMIT ENTITIES, because
        // validateAmount is declared on save. %%cid becomes %cid, and arguments are consumed by
        // position.
        return String.format("""
"! <p class="shorttext synchronized">Unit Tests for %s</p>
CLASS ltcl_%s_test DEFINITION FINAL FOR TESTING
  DURATION SHORT
  RISK LEVEL HARMLESS.

  PRIVATE SECTION.
    CLASS-DATA:
      environment TYPE REF TO if_cds_test_environment,
      sql_environment TYPE REF TO if_osql_test_environment.

    CLASS-METHODS:
      class_setup,
      class_teardown.

    METHODS:
      setup,
      teardown,

      \" Test Methods
      test_create_success FOR TESTING,
      test_create_validation_fail FOR TESTING,
      test_update_success FOR TESTING,
      test_delete_success FOR TESTING,
      test_approve_action FOR TESTING,
      test_reject_action FOR TESTING.

    DATA:
      cut TYPE REF TO lhc_%s,  \" Class Under Test
      test_uuid TYPE sysuuid_x16.
ENDCLASS.

CLASS ltcl_%s_test IMPLEMENTATION.

  METHOD class_setup.
    \" Create test doubles for CDS entities
    environment = cl_cds_test_environment=>create( i_for_entity = 'ZI_%s' ).

    \" Create test doubles for DB tables
    sql_environment = cl_osql_test_environment=>create(
      i_dependency_list = VALUE #( ( 'Z%s' ) ) ).
  ENDMETHOD.

  METHOD class_teardown.
    environment->destroy( ).
    sql_environment->destroy( ).
  ENDMETHOD.

  METHOD setup.
    \" Clear test data before each test
    environment->clear_doubles( ).
    sql_environment->clear_doubles( ).

    \" Generate test UUID
    test_uuid = cl_system_uuid=>create_uuid_x16_static( ).

    \" Insert test data
    DATA(lt_test_data) = VALUE z%s(
      ( client = sy-mandt
        uuid = test_uuid
        id = '0000000001'
        description = 'Test Entry'
        status = '01'
        amount = '100.00'
        currency_code = 'EUR'
        created_by = sy-uname
        created_at = utclong_current( )
        last_changed_by = sy-uname
        last_changed_at = utclong_current( )
        local_last_changed_at = utclong_current( ) ) ).

    sql_environment->insert_test_data( lt_test_data ).
  ENDMETHOD.

  METHOD teardown.
    \" Cleanup after each test
    ROLLBACK ENTITIES.
  ENDMETHOD.

  METHOD test_create_success.
    \" Given: Valid input data
    DATA(ls_input) = VALUE zi_%s(
      description = 'New Test Entry'
      amount = '200.00'
      CurrencyCode = 'EUR' ).

    \" When: Create entity
    MODIFY ENTITIES OF zi_%s
      ENTITY %s
      CREATE SET FIELDS WITH VALUE #( ( %%cid = 'CID1'
                                         description = ls_input-description
                                         amount = ls_input-amount
                                         CurrencyCode = ls_input-CurrencyCode ) )
      MAPPED DATA(lt_mapped)
      FAILED DATA(lt_failed)
      REPORTED DATA(lt_reported).

    \" Then: Should succeed
    cl_abap_unit_assert=>assert_initial( lt_failed-%s ).
    cl_abap_unit_assert=>assert_not_initial( lt_mapped-%s ).
  ENDMETHOD.

  METHOD test_create_validation_fail.
    \" Given: Invalid input (negative amount)
    DATA(ls_input) = VALUE zi_%s(
      description = 'Invalid Entry'
      amount = '-100.00'
      CurrencyCode = 'EUR' ).

    \" When: Create entity
    MODIFY ENTITIES OF zi_%s
      ENTITY %s
      CREATE SET FIELDS WITH VALUE #( ( %%cid = 'CID1'
                                         description = ls_input-description
                                         amount = ls_input-amount
                                         CurrencyCode = ls_input-CurrencyCode ) )
      MAPPED DATA(lt_mapped)
      FAILED DATA(lt_failed)
      REPORTED DATA(lt_reported).

    COMMIT ENTITIES
      RESPONSES
      FAILED DATA(lt_commit_failed)
      REPORTED DATA(lt_commit_reported).

    \" Then: Should fail validation
    cl_abap_unit_assert=>assert_not_initial( lt_commit_reported-%s ).
  ENDMETHOD.

  METHOD test_update_success.
    \" Given: Existing entity
    \" When: Update description
    MODIFY ENTITIES OF zi_%s
      ENTITY %s
      UPDATE SET FIELDS WITH VALUE #( ( uuid = test_uuid
                                         description = 'Updated Description' ) )
      FAILED DATA(lt_failed)
      REPORTED DATA(lt_reported).

    \" Then: Should succeed
    cl_abap_unit_assert=>assert_initial( lt_failed-%s ).

    \" Verify update
    READ ENTITIES OF zi_%s
      ENTITY %s
      ALL FIELDS WITH VALUE #( ( uuid = test_uuid ) )
      RESULT DATA(lt_result).

    cl_abap_unit_assert=>assert_equals(
      act = lt_result[ 1 ]-description
      exp = 'Updated Description' ).
  ENDMETHOD.

  METHOD test_delete_success.
    \" Given: Existing entity
    \" When: Delete
    MODIFY ENTITIES OF zi_%s
      ENTITY %s
      DELETE FROM VALUE #( ( uuid = test_uuid ) )
      FAILED DATA(lt_failed)
      REPORTED DATA(lt_reported).

    \" Then: Should succeed
    cl_abap_unit_assert=>assert_initial( lt_failed-%s ).
  ENDMETHOD.

  METHOD test_approve_action.
    \" Given: Entity with status 01 (Draft)
    \" When: Execute approve action
    MODIFY ENTITIES OF zi_%s
      ENTITY %s
      EXECUTE approve FROM VALUE #( ( uuid = test_uuid ) )
      RESULT DATA(lt_result)
      FAILED DATA(lt_failed)
      REPORTED DATA(lt_reported).

    \" Then: Status should be 02 (Approved)
    cl_abap_unit_assert=>assert_initial( lt_failed-%s ).
    cl_abap_unit_assert=>assert_equals(
      act = lt_result[ 1 ]-Status
      exp = '02' ).
  ENDMETHOD.

  METHOD test_reject_action.
    \" Given: Entity with status 01 (Draft)
    \" When: Execute reject action
    MODIFY ENTITIES OF zi_%s
      ENTITY %s
      EXECUTE reject FROM VALUE #( ( uuid = test_uuid ) )
      RESULT DATA(lt_result)
      FAILED DATA(lt_failed)
      REPORTED DATA(lt_reported).

    \" Then: Status should be 03 (Rejected)
    cl_abap_unit_assert=>assert_initial( lt_failed-%s ).
    cl_abap_unit_assert=>assert_equals(
      act = lt_result[ 1 ]-Status
      exp = '03' ).
  ENDMETHOD.

ENDCLASS.
""", description, entityLower, entityName, entityLower, entityUpper, entityUpper, entityLower, entityLower,
   entityLower, entityName, entityName, entityName, entityLower, entityLower, entityName, entityName,
   entityLower, entityLower, entityName, entityName, entityLower, entityName, entityLower, entityName,
   entityName, entityLower, entityName, entityName, entityLower, entityName);
    }

    // =========================================================================
    // ACCESS CONTROL (DCL)
    // =========================================================================

    public static String getAccessControl(String viewName, String description) {

        // Builds the access control role <viewName>_ACL. Its two conditions are joined by or, so a
        // row is visible when the pfcg_auth aspect grants Z_AUTH_OBJ with ACTVT '03' for the row's
        // CreatedBy, or when CreatedBy equals the session user. The third option stays a //
        // comment inside the generated source. The arguments are description, then viewName for
        // the role name and again for the protected entity.
        return String.format("""
@EndUserText.label: '%s - Access Control'
@MappingRole: true
define role %s_ACL {
  grant select on %s
  where
    // Option 1: Based on authorization object
    ( CreatedBy ) = aspect pfcg_auth( Z_AUTH_OBJ, ACTVT = '03', ZUNAME = CreatedBy )

    // Option 2: User-based access
    or CreatedBy = $session.user

    // Option 3: Role-based access (uncomment if needed)
    // or $session.client = '100'
    ;
}
""", description, viewName, viewName);
    }

    // =========================================================================
    // VALUE HELP VIEW
    // =========================================================================

    public static String getValueHelpView(String viewName, String tableName,
            String keyField, String textField, String description) {

        // Builds a value help view over tableName, with keyField as the key and textField as its
        // text. Each alias comes from capitalize, which uppercases only the first character, so
        // "status" and "status_text" produce "key status as Status" and "status_text as
        // Status_text". The arguments, in order, are description, viewName, tableName, textField
        // for @ObjectModel.text.element, keyField, its alias, textField and its alias.
        return String.format("""
@AccessControl.authorizationCheck: #NOT_REQUIRED
@EndUserText.label: '%s - Value Help'
@ObjectModel.resultSet.sizeCategory: #XS
@ObjectModel.usageType: {
  serviceQuality: #A,
  sizeCategory: #S,
  dataClass: #MASTER
}
@Search.searchable: true
define view entity %s
  as select from %s
{
  @ObjectModel.text.element: ['%s']
  @Search.defaultSearchElement: true
  key %s as %s,

      @Search.defaultSearchElement: true
      @Search.fuzzinessThreshold: 0.8
      @Semantics.text: true
      %s as %s
}
""", description, viewName, tableName, textField, keyField,
        capitalize(keyField), textField, capitalize(textField));
    }

    // =========================================================================
    // CAP SERVICE TEMPLATE (for BTP)
    // =========================================================================

    public static Map<String, String> getCapServiceTemplate(String serviceName,
            String rapServiceUrl, String description) {
        // Creates an insertion-ordered map from project-relative path to file content; the six
        // keys written below include subfolders such as srv/external.
        Map<String, String> files = new LinkedHashMap<>();
        // The lowercase form names the npm package, the MTA ID, module and resources, and the URL
        // path; for example, "Orders" gives "orders-service".
        String serviceNameLower = serviceName.toLowerCase();

        // Builds the npm manifest for the CAP project. The RAP_SERVICE entry in cds.requires
        // points its model at srv/external/RAP_SERVICE, the file put next. Under the [production]
        // profile it takes credentials from destination SAP_BACKEND, the same destination that the
        // approuter route for /sap/ uses. The arguments are serviceNameLower for the name and
        // description unchanged.
        files.put("package.json", String.format("""
{
  "name": "%s-service",
  "version": "1.0.0",
  "description": "%s",
  "repository": "<Add your repository here>",
  "license": "ISC",
  "dependencies": {
    "@sap/cds": "^7",
    "express": "^4"
  },
  "devDependencies": {
    "@cap-js/sqlite": "^1"
  },
  "scripts": {
    "start": "cds-serve",
    "watch": "cds watch"
  },
  "cds": {
    "requires": {
      "RAP_SERVICE": {
        "kind": "odata-v4",
        "model": "srv/external/RAP_SERVICE",
        "[production]": {
          "credentials": {
            "destination": "SAP_BACKEND"
          }
        }
      }
    }
  }
}
""", serviceNameLower, description));

        // Builds the external service file, where rapServiceUrl is placed twice: once in the
        // source comment and once in the cds import command line. The service body holds only a
        // commented example of the entity shape that srv/service.cds projects as
        // external.MainEntity.
        files.put("srv/external/RAP_SERVICE.cds", String.format("""
/* External Service Definition - Import from %s */
/* Run: cds import %s --as RAP_SERVICE */

@cds.external: true
@cds.persistence.skip: true
service RAP_SERVICE {
  // Entities will be imported from the OData service
  // entity MainEntity {
  //   key UUID : UUID;
  //   ID : String;
  //   Description : String;
  // }
}
""", rapServiceUrl, rapServiceUrl));

        // Builds the CDS service definition: serviceName "Orders" yields service OrdersService
        // served at path /orders. MainEntity projects every element of external.MainEntity and
        // adds a virtual criticality element, which holds no stored value and is filled in the
        // READ handler of srv/service.js. The arguments are description for the doc comment,
        // serviceName and serviceNameLower.
        files.put("srv/service.cds", String.format("""
using { RAP_SERVICE as external } from './external/RAP_SERVICE';

/**
 * %s
 * Consumes RAP service and exposes with additional logic
 */
service %sService @(path: '/%s') {

  // Expose external entity with projection
  @readonly
  entity MainEntity as projection on external.MainEntity {
    *,
    // Add computed fields
    virtual criticality : Integer
  };

  // Custom action
  action processItem(UUID: UUID) returns MainEntity;

  // Custom function
  function getStatistics() returns {
    totalCount: Integer;
    draftCount: Integer;
    approvedCount: Integer;
  };
}
""", description, serviceName, serviceNameLower));

        // Builds the Node.js service implementation. READ on MainEntity forwards the incoming
        // query to RAP_SERVICE, then sets criticality with the same mapping as the CDS
        // StatusCriticality case: '01' to 0, '02' to 3, '03' to 1, otherwise 0. result || [] turns
        // a null result into an empty list. processItem sends an INSERT with the given UUID, and
        // getStatistics reads every item and counts those with Status '01' and '02'. Because this
        // text passes through String.format, any percent sign added to it must be doubled.
        files.put("srv/service.js", String.format("""
const cds = require('@sap/cds');

module.exports = cds.service.impl(async function() {

  const RAP_SERVICE = await cds.connect.to('RAP_SERVICE');

  // Delegate reads to external service
  this.on('READ', 'MainEntity', async (req) => {
    const result = await RAP_SERVICE.run(req.query);

    // Add computed criticality (a read by key returns one object, not an array)
    [].concat(result || []).forEach(item => {
      item.criticality = item.Status === '01' ? 0 :
                         item.Status === '02' ? 3 :
                         item.Status === '03' ? 1 : 0;
    });

    return result;
  });

  // Custom action implementation
  this.on('processItem', async (req) => {
    const { UUID } = req.data;

    // Call RAP service action
    const result = await RAP_SERVICE.run(
      INSERT.into('MainEntity').entries({ UUID })
    );

    return result;
  });

  // Custom function implementation
  this.on('getStatistics', async (req) => {
    const items = await RAP_SERVICE.run(
      SELECT.from('MainEntity')
    );

    return {
      totalCount: items.length,
      draftCount: items.filter(i => i.Status === '01').length,
      approvedCount: items.filter(i => i.Status === '02').length
    };
  });

});
""", serviceName));

        // Puts the approuter configuration as a plain text block without String.format, so percent
        // signs need no doubling here. /odata/ paths go to destination srv-api, which the mta.yaml
        // module provides, and /sap/ paths go to SAP_BACKEND. Both routes require XSUAA
        // authentication and keep the captured remainder through $1.
        files.put("xs-app.json", """
{
  "welcomeFile": "/index.html",
  "authenticationMethod": "route",
  "routes": [
    {
      "source": "^/odata/(.*)$",
      "target": "/odata/$1",
      "destination": "srv-api",
      "authenticationType": "xsuaa"
    },
    {
      "source": "^/sap/(.*)$",
      "target": "/sap/$1",
      "destination": "SAP_BACKEND",
      "authenticationType": "xsuaa"
    }
  ]
}
""");

        // Builds the multi-target application descriptor. serviceNameLower builds the ID, the srv
        // module name and the -auth and -destination resource names, so the module's requires list
        // lines up with the resources declared below. ${default-url} contains no percent sign and
        // passes through String.format unchanged. The arguments are serviceNameLower, description,
        // and then serviceNameLower five times.
        files.put("mta.yaml", String.format("""
_schema-version: "3.2"
ID: %s-service
version: 1.0.0
description: %s

parameters:
  enable-parallel-deployments: true

modules:
  - name: %s-srv
    type: nodejs
    path: gen/srv
    parameters:
      buildpack: nodejs_buildpack
      memory: 256M
    requires:
      - name: %s-auth
      - name: %s-destination
    provides:
      - name: srv-api
        properties:
          srv-url: ${default-url}

resources:
  - name: %s-auth
    type: org.cloudfoundry.managed-service
    parameters:
      service: xsuaa
      service-plan: application
      path: ./xs-security.json

  - name: %s-destination
    type: org.cloudfoundry.managed-service
    parameters:
      service: destination
      service-plan: lite
""", serviceNameLower, description, serviceNameLower,
   serviceNameLower, serviceNameLower, serviceNameLower, serviceNameLower));

        // Returns the six-entry map of relative paths to file content.
        return files;
    }

    // =========================================================================
    // HELPER METHODS
    // =========================================================================

    private static String capitalize(String s) {
        // Returns null and empty input unchanged; without the empty check, substring(0, 1) on ""
        // would throw StringIndexOutOfBoundsException.
        if (s == null || s.isEmpty()) return s;
        // Uppercases only the first character, using the default locale, and keeps the rest as
        // given, so "currency_code" becomes "Currency_code" and "ID" stays "ID".
        return s.substring(0, 1).toUpperCase() + s.substring(1);
    }

    // =========================================================================
    // TEMPLATE CATEGORIES
    // =========================================================================

    public static Map<String, String> getTemplateCategories() {
        // Maps each category key to a display label in a LinkedHashMap, so the labels come out in
        // the order they are put; a new map is built on each call.
        Map<String, String> categories = new LinkedHashMap<>();
        categories.put("RAP_MANAGED_DRAFT", "RAP Managed BO with Draft");
        categories.put("RAP_UNMANAGED", "RAP Unmanaged BO");
        categories.put("RAP_CUSTOM_ENTITY", "RAP Custom Entity (query provider)");
        categories.put("ABSTRACT_ENTITY", "Abstract Entity (reusable type)");
        categories.put("CDS_VIEW_ENTITY", "CDS View Entity with Associations");
        categories.put("CDS_HIERARCHY", "CDS Hierarchy View");
        categories.put("CLEAN_CORE_WRAPPER", "Clean Core Wrapper Class");
        categories.put("FIORI_ANNOTATIONS", "Fiori Elements Annotations");
        categories.put("UNIT_TEST", "RAP Unit Test Class");
        categories.put("ACCESS_CONTROL", "DCL Access Control");
        categories.put("VALUE_HELP", "Value Help View");
        categories.put("CAP_SERVICE", "CAP Service (BTP)");
        // Returns all twelve categories.
        return categories;
    }
}
