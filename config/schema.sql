-- Schema of the EAS database: the tables, sequences, functions and packages that the given SQL
-- names, in their plainest form. Load with: mariadb -uroot < config/schema.sql
SET sql_mode = ORACLE;
DROP DATABASE IF EXISTS EAS;
CREATE DATABASE EAS CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'easb'@'%' IDENTIFIED BY 'easb';
CREATE USER IF NOT EXISTS 'easb'@'localhost' IDENTIFIED BY 'easb';
GRANT ALL ON EAS.* TO 'easb'@'%';
GRANT ALL ON EAS.* TO 'easb'@'localhost';
USE EAS;

-- Terminals in operation
CREATE TABLE R_TMNL_RUN (
  TERMINAL_ID VARCHAR(32) PRIMARY KEY,
  AREA_CODE VARCHAR(16),
  TERMINAL_ADDR VARCHAR(16)
);

-- Data rate: SIM cards and their daily flow
CREATE TABLE D_SIM (
  TERMINAL_ID VARCHAR(32),
  SIM_NO VARCHAR(32)
);
CREATE TABLE S_SIM_FLOW_TEMP (
  AREA_CODE VARCHAR(16),
  TERMINAL_ADDR VARCHAR(16),
  DATE_FLOW VARCHAR(10),
  DAY_FLOW NUMBER(12,2)
);
CREATE TABLE S_SIM_FLOW (
  SIM_NO VARCHAR(32),
  AREA_CODE VARCHAR(16),
  TERMINAL_ADDR VARCHAR(16),
  FLOW_DATE DATE,
  DAY_FLOW NUMBER(12,2)
);

-- Auto-task configuration (AutoTaskManage), read by LoginHandle and the sub-job daemon
CREATE TABLE R_AUTOTASK_CONFIG (
  AUTOTASK_ID VARCHAR(32) PRIMARY KEY
);
