//! The sealed vault: version, Argon2id parameters, salt, nonce, AES-256-GCM(payload) with the header as AAD.

use crate::error::WalletError;
use crate::ffi::{Reader, Writer};
use ring::aead::{Aad, LessSafeKey, Nonce, UnboundKey, AES_256_GCM};
use zeroize::Zeroizing;

const VERSION: u8 = 1;
pub const ARGON_M_KIB: u32 = 19456;
pub const ARGON_T: u32 = 2;
pub const ARGON_P: u32 = 1;
const HEADER_LEN: usize = 1 + 12 + 16 + 12;
const TAG_LEN: usize = 16;

/// Public wallet metadata (WalletPublicInfo on the wire).
#[derive(Debug, Clone, PartialEq, Eq)]
pub struct WalletInfo {
    pub wallet_id: String,
    pub name: String,
    pub evm_accounts: u32,
    pub tron_accounts: u32,
}

impl WalletInfo {
    pub fn write(&self, w: &mut Writer) {
        w.put_string(&self.wallet_id);
        w.put_string(&self.name);
        w.put_u32(self.evm_accounts);
        w.put_u32(self.tron_accounts);
    }
}

/// What a vault holds.
pub struct Opened {
    pub info: WalletInfo,
    pub mnemonic: Zeroizing<String>,
}

/// Argon2id -> 32-byte key. Bounds: p 1..=16, t 1..=10, m 8p..=262144 KiB.
pub fn argon2id(pwd: &[u8], salt: &[u8], m_kib: u32, t: u32, p: u32) -> Result<Zeroizing<Vec<u8>>, WalletError> {
    if !(1..=16).contains(&p) || !(1..=10).contains(&t) || m_kib < 8 * p || m_kib > 262_144 {
        return Err(WalletError::input("argon2_params"));
    }
    let cfg = argon2::Config {
        variant: argon2::Variant::Argon2id,
        version: argon2::Version::Version13,
        mem_cost: m_kib,
        time_cost: t,
        lanes: p,
        thread_mode: argon2::ThreadMode::from_threads(p),
        secret: &[],
        ad: &[],
        hash_length: 32,
    };
    argon2::hash_raw(pwd, salt, &cfg).map(Zeroizing::new).map_err(|e| WalletError::Internal(format!("argon2: {e}")))
}

fn aead_key(pin: &str, header: &[u8]) -> Result<LessSafeKey, WalletError> {
    let n = |i: usize| u32::from_be_bytes(header[i..i + 4].try_into().unwrap());
    let key = argon2id(pin.as_bytes(), &header[13..29], n(1), n(5), n(9)).map_err(|_| WalletError::VaultCorrupted)?;
    Ok(LessSafeKey::new(UnboundKey::new(&AES_256_GCM, &key).map_err(|_| WalletError::Internal("aead".into()))?))
}

fn nonce(header: &[u8]) -> Nonce {
    Nonce::assume_unique_for_key(header[29..HEADER_LEN].try_into().unwrap())
}

/// Seals info + mnemonic under `pin` with a fresh salt and nonce.
pub fn seal(info: &WalletInfo, mnemonic: &str, pin: &str) -> Result<Vec<u8>, WalletError> {
    let mut header = vec![VERSION];
    for v in [ARGON_M_KIB, ARGON_T, ARGON_P] {
        header.extend_from_slice(&v.to_be_bytes());
    }
    header.resize(HEADER_LEN, 0);
    crate::random_fill(&mut header[13..])?;
    let mut w = Writer::new();
    info.write(&mut w);
    w.put_string(mnemonic);
    let payload = Zeroizing::new(w.into_vec());
    let mut body = Vec::with_capacity(payload.len() + TAG_LEN);
    body.extend_from_slice(&payload);
    aead_key(pin, &header)?
        .seal_in_place_append_tag(nonce(&header), Aad::from(&header), &mut body)
        .map_err(|_| WalletError::Internal("seal".into()))?;
    header.extend_from_slice(&body);
    Ok(header)
}

/// Opens a vault: AuthFailed on a wrong PIN (or tampering), VaultCorrupted if unreadable.
pub fn open(vault: &[u8], pin: &str) -> Result<Opened, WalletError> {
    if vault.len() < HEADER_LEN + TAG_LEN || vault[0] != VERSION {
        return Err(WalletError::VaultCorrupted);
    }
    let header = &vault[..HEADER_LEN];
    let mut body = Zeroizing::new(vault[HEADER_LEN..].to_vec());
    let plain = aead_key(pin, header)?
        .open_in_place(nonce(header), Aad::from(header), &mut body)
        .map_err(|_| WalletError::AuthFailed)?;
    let corrupt = |_| WalletError::VaultCorrupted;
    let mut r = Reader::new(plain);
    let info = WalletInfo {
        wallet_id: r.read_string().map_err(corrupt)?,
        name: r.read_string().map_err(corrupt)?,
        evm_accounts: r.read_u32().map_err(corrupt)?,
        tron_accounts: r.read_u32().map_err(corrupt)?,
    };
    let mnemonic = Zeroizing::new(r.read_string().map_err(corrupt)?);
    r.finish().map_err(corrupt)?;
    Ok(Opened { info, mnemonic })
}

/// Ok when `pin` opens `vault`.
pub fn check_pin(vault: &[u8], pin: &str) -> Result<(), WalletError> {
    open(vault, pin).map(|_| ())
}
