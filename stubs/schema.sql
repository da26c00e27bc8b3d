-- Stand-in for the shop's MariaDB (tienda) and the cloud side's owners' groups (nube): just the tables and columns the app's SQL reads, with seed rows.
SET NAMES utf8mb4;

SET @have_ed25519 = (SELECT COUNT(*) FROM information_schema.PLUGINS WHERE PLUGIN_NAME = 'ed25519');
SET @install_ed25519 = IF(@have_ed25519 = 0, 'INSTALL SONAME ''auth_ed25519''', 'DO 0');
PREPARE install_ed25519 FROM @install_ed25519;
EXECUTE install_ed25519;
DEALLOCATE PREPARE install_ed25519;

DROP DATABASE IF EXISTS tienda;
CREATE DATABASE tienda CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci;
USE tienda;

CREATE TABLE generales (
  id INT PRIMARY KEY,
  empresa VARCHAR(120),
  logo LONGBLOB,
  paginaweb VARCHAR(250),
  listaprecios INT
);

CREATE TABLE generalesbodega (
  idempresa INT,
  idbodega INT,
  usapreciolocal TINYINT,
  PRIMARY KEY (idempresa, idbodega)
);

CREATE TABLE generalescaja (
  idempresa INT,
  idbodega INT,
  nocaja INT,
  url_banner_publicidad VARCHAR(250),
  PRIMARY KEY (idempresa, idbodega, nocaja)
);

-- precio2..precio6 hold the percentage of price lists 1..5 as text (the lookup trims them).
CREATE TABLE almacen (
  id INT AUTO_INCREMENT PRIMARY KEY,
  codigo VARCHAR(30) NOT NULL,
  codigoreferencia VARCHAR(30),
  codigo_proveedor VARCHAR(30),
  nombre VARCHAR(120),
  descripcionlarga VARCHAR(250),
  precio DECIMAL(12,2),
  precio2 VARCHAR(12),
  precio3 VARCHAR(12),
  precio4 VARCHAR(12),
  precio5 VARCHAR(12),
  precio6 VARCHAR(12),
  kgmpza VARCHAR(10)
);

CREATE TABLE precios (
  codigo VARCHAR(30),
  idempresa INT,
  idbodega INT,
  precio DECIMAL(12,2),
  PRIMARY KEY (codigo, idempresa, idbodega)
);

CREATE TABLE fotosmercancia (
  codigo VARCHAR(30) PRIMARY KEY,
  foto LONGBLOB
);

-- codigo holds AES_ENCRYPT(key, the key text that the app's query names).
CREATE TABLE empleados (
  id INT AUTO_INCREMENT PRIMARY KEY,
  codigo VARBINARY(96),
  NoActivado TINYINT NOT NULL DEFAULT 0,
  nivacc INT
);

CREATE TABLE licencias_tv (
  id_dispositivo VARCHAR(40) PRIMARY KEY,
  clavemaestra VARCHAR(80)
);

-- 16x16 PNGs: a green logo and an orange product photo.
INSERT INTO generales VALUES
  (1, 'Abarrotes La Esperanza', 0x89504e470d0a1a0a0000000d494844520000001000000010080200000090916836000000164944415478da6310ca762009318c6a18d5307c3500004dffbd01ae55b33d0000000049454e44ae426082, 'https://checkin.example/pagina.html', 2);

INSERT INTO generalesbodega VALUES (1, 1, 1), (1, 2, 0);

INSERT INTO generalescaja VALUES
  (1, 1, 1, 'https://checkin.example/banner.html'),
  (1, 1, 2, NULL);

INSERT INTO almacen (id, codigo, codigoreferencia, codigo_proveedor, nombre, descripcionlarga, precio, precio2, precio3, precio4, precio5, precio6, kgmpza) VALUES
  (1, '00042', 'REF-ACEITE', 'PROV-9001', 'Aceite vegetal', 'botella de 1 litro', 100.00, '5', '10', '', NULL, '0', 'Pza'),
  (2, '7501000000017', 'REF-ARROZ', 'PROV-2002', 'Arroz blanco 1 kg', '', 32.50, '2', '0', '3', '4', '5', 'Kg'),
  (3, 'JAB-500', 'REF-JABON', 'PROV-3003', 'Jabón de tocador', NULL, 18.00, '', ' 15.5 ', '', '', '', NULL),
  (4, '99999', NULL, NULL, 'Producto sin precio', NULL, NULL, '', '', '', '', '', 'Pza');

INSERT INTO precios VALUES
  ('00042', 1, 1, 90.00),
  ('7501000000017', 1, 1, 0.00),
  ('00042', 1, 2, 80.00);

INSERT INTO fotosmercancia VALUES
  ('00042', 0x89504e470d0a1a0a0000000d494844520000001000000010080200000090916836000000164944415478da6378562142126218d530aa61f86a0000864972108dead0120000000049454e44ae426082),
  ('7501000000017', NULL);

INSERT INTO empleados (codigo, NoActivado, nivacc) VALUES
  (AES_ENCRYPT('4321', 'AES_KEY_PLACEHOLDER'), 0, 1),
  (AES_ENCRYPT('5555', 'AES_KEY_PLACEHOLDER'), 0, 2),
  (AES_ENCRYPT('6666', 'AES_KEY_PLACEHOLDER'), 1, 1);

INSERT INTO licencias_tv VALUES ('CEL-0A1B2C3D4E5F', '55501234');

DROP DATABASE IF EXISTS nube;
CREATE DATABASE nube CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci;
USE nube;

CREATE TABLE grupopropietarios (
  id INT PRIMARY KEY,
  basedatos VARCHAR(64),
  servidor VARCHAR(120),
  usuario VARCHAR(64),
  clave VARCHAR(64),
  puerto INT,
  activa TINYINT
);

INSERT INTO grupopropietarios VALUES
  (7, 'tienda', 'checkin.example', 'solralor', 'solralor', 3307, 1),
  (8, 'tienda', 'checkin.example', 'solralor', 'solralor', 3307, 0);

CREATE OR REPLACE USER 'solralor'@'localhost' IDENTIFIED VIA mysql_native_password USING PASSWORD('solralor');
CREATE OR REPLACE USER 'solralor'@'127.0.0.1' IDENTIFIED VIA mysql_native_password USING PASSWORD('solralor');
CREATE OR REPLACE USER 'edsolralor'@'localhost' IDENTIFIED VIA ed25519 USING PASSWORD('solralor');
CREATE OR REPLACE USER 'edsolralor'@'127.0.0.1' IDENTIFIED VIA ed25519 USING PASSWORD('solralor');
GRANT SELECT ON tienda.* TO 'solralor'@'localhost', 'solralor'@'127.0.0.1', 'edsolralor'@'localhost', 'edsolralor'@'127.0.0.1';
GRANT SELECT ON nube.* TO 'solralor'@'localhost', 'solralor'@'127.0.0.1', 'edsolralor'@'localhost', 'edsolralor'@'127.0.0.1';
