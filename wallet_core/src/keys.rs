//! BIP32 over secp256k1 (Debian libsecp256k1), Ethereum/BSC/TRON addresses, recoverable ECDSA.

use crate::error::WalletError;
use crate::hexs;
use ring::hmac;
use sha3::{Digest, Keccak256};
use std::sync::OnceLock;
use zeroize::Zeroizing;

#[derive(Debug, Clone, Copy, PartialEq, Eq)]
pub enum NetworkId {
    Ethereum,
    Bsc,
    Tron,
}

impl NetworkId {
    pub const ALL: [NetworkId; 3] = [NetworkId::Ethereum, NetworkId::Bsc, NetworkId::Tron];

    /// Wire value: ordinal + 1.
    pub fn from_wire(v: i32) -> Result<Self, WalletError> {
        match v {
            1 => Ok(NetworkId::Ethereum),
            2 => Ok(NetworkId::Bsc),
            3 => Ok(NetworkId::Tron),
            _ => Err(WalletError::input("network")),
        }
    }

    pub fn to_wire(self) -> i32 {
        self as i32 + 1
    }

    fn coin_type(self) -> u32 {
        match self {
            NetworkId::Ethereum | NetworkId::Bsc => 60,
            NetworkId::Tron => 195,
        }
    }
}

mod secp {
    use std::os::raw::{c_int, c_uint, c_void};

    #[repr(C)]
    pub struct Context {
        _private: [u8; 0],
    }
    #[repr(C)]
    pub struct RecoverableSignature {
        pub data: [u8; 65],
    }
    #[repr(C)]
    pub struct PublicKey {
        pub data: [u8; 64],
    }

    pub const CONTEXT_SIGN_VERIFY: c_uint = 1 | (1 << 8) | (1 << 9);
    pub const EC_COMPRESSED: c_uint = (1 << 1) | (1 << 8);
    pub const EC_UNCOMPRESSED: c_uint = 1 << 1;

    #[link(name = "secp256k1")]
    extern "C" {
        pub fn secp256k1_context_create(flags: c_uint) -> *mut Context;
        pub fn secp256k1_context_randomize(ctx: *mut Context, seed32: *const u8) -> c_int;
        pub fn secp256k1_ec_seckey_verify(ctx: *const Context, seckey: *const u8) -> c_int;
        pub fn secp256k1_ec_seckey_tweak_add(ctx: *const Context, seckey: *mut u8, tweak32: *const u8) -> c_int;
        pub fn secp256k1_ec_pubkey_create(ctx: *const Context, pk: *mut PublicKey, seckey: *const u8) -> c_int;
        pub fn secp256k1_ec_pubkey_serialize(ctx: *const Context, out: *mut u8, outlen: *mut usize, pk: *const PublicKey, flags: c_uint) -> c_int;
        pub fn secp256k1_ecdsa_sign_recoverable(
            ctx: *const Context,
            sig: *mut RecoverableSignature,
            msghash32: *const u8,
            seckey: *const u8,
            noncefp: *const c_void,
            ndata: *const c_void,
        ) -> c_int;
        pub fn secp256k1_ecdsa_recoverable_signature_serialize_compact(ctx: *const Context, out64: *mut u8, recid: *mut c_int, sig: *const RecoverableSignature) -> c_int;
        pub fn secp256k1_ecdsa_recoverable_signature_parse_compact(ctx: *const Context, sig: *mut RecoverableSignature, in64: *const u8, recid: c_int) -> c_int;
        pub fn secp256k1_ecdsa_recover(ctx: *const Context, pk: *mut PublicKey, sig: *const RecoverableSignature, msghash32: *const u8) -> c_int;
    }
}

struct Ctx(*mut secp::Context);
// The context is only mutated (randomized) while being created; after that libsecp256k1 allows shared use.
unsafe impl Send for Ctx {}
unsafe impl Sync for Ctx {}

fn ctx() -> *const secp::Context {
    static CTX: OnceLock<Ctx> = OnceLock::new();
    CTX.get_or_init(|| unsafe {
        let c = secp::secp256k1_context_create(secp::CONTEXT_SIGN_VERIFY);
        assert!(!c.is_null(), "secp256k1 context");
        let mut seed = Zeroizing::new([0u8; 32]);
        crate::random_fill(&mut *seed).expect("rng");
        assert!(secp::secp256k1_context_randomize(c, seed.as_ptr()) == 1, "secp256k1 randomize");
        Ctx(c)
    })
    .0
}

pub fn keccak256(data: &[u8]) -> [u8; 32] {
    Keccak256::digest(data).into()
}

fn seckey_ok(k: &[u8; 32]) -> bool {
    unsafe { secp::secp256k1_ec_seckey_verify(ctx(), k.as_ptr()) == 1 }
}

fn public_key(privkey: &[u8; 32], flags: u32) -> Vec<u8> {
    unsafe {
        let mut pk = secp::PublicKey { data: [0; 64] };
        assert!(secp::secp256k1_ec_pubkey_create(ctx(), &mut pk, privkey.as_ptr()) == 1, "invalid private key");
        serialize(&pk, flags)
    }
}

unsafe fn serialize(pk: &secp::PublicKey, flags: u32) -> Vec<u8> {
    let mut out = [0u8; 65];
    let mut len = out.len();
    secp::secp256k1_ec_pubkey_serialize(ctx(), out.as_mut_ptr(), &mut len, pk, flags);
    out[..len].to_vec()
}

/// 0x04 || X || Y. Panics on an invalid private key.
pub fn public_key_uncompressed(privkey: &[u8; 32]) -> [u8; 65] {
    public_key(privkey, secp::EC_UNCOMPRESSED).try_into().unwrap()
}

fn hmac_sha512(key: &[u8], parts: &[&[u8]]) -> Zeroizing<[u8; 64]> {
    let mut c = hmac::Context::with_key(&hmac::Key::new(hmac::HMAC_SHA512, key));
    parts.iter().for_each(|p| c.update(p));
    let mut out = Zeroizing::new([0u8; 64]);
    out.copy_from_slice(c.sign().as_ref());
    out
}

/// BIP32 private key at m/44'/coin'/0'/0/index (coin 60 for Ethereum and BSC, 195 for TRON).
pub fn derive_private_key(seed: &[u8], network: NetworkId, index: u32) -> Result<Zeroizing<[u8; 32]>, WalletError> {
    const H: u32 = 0x8000_0000;
    if index >= H {
        return Err(WalletError::input("account_index"));
    }
    let fail = || WalletError::Internal("derivation".into());
    let i = hmac_sha512(b"Bitcoin seed", &[seed]);
    let mut key = Zeroizing::new([0u8; 32]);
    let mut chain = Zeroizing::new([0u8; 32]);
    key.copy_from_slice(&i[..32]);
    chain.copy_from_slice(&i[32..]);
    if !seckey_ok(&key) {
        return Err(fail());
    }
    for step in [44 | H, network.coin_type() | H, H, 0, index] {
        let i = if step & H != 0 {
            hmac_sha512(&*chain, &[&[0], &*key, &step.to_be_bytes()])
        } else {
            hmac_sha512(&*chain, &[&public_key(&key, secp::EC_COMPRESSED), &step.to_be_bytes()])
        };
        let mut tweak = Zeroizing::new([0u8; 32]);
        tweak.copy_from_slice(&i[..32]);
        if !seckey_ok(&tweak) || unsafe { secp::secp256k1_ec_seckey_tweak_add(ctx(), key.as_mut_ptr(), tweak.as_ptr()) } != 1 {
            return Err(fail());
        }
        chain.copy_from_slice(&i[32..]);
    }
    Ok(key)
}

fn address20(privkey: &[u8; 32]) -> [u8; 20] {
    keccak256(&public_key_uncompressed(privkey)[1..])[12..].try_into().unwrap()
}

fn eip55(addr: &[u8]) -> String {
    let lower = hexs::encode(addr);
    let h = keccak256(lower.as_bytes());
    let body: String = lower
        .chars()
        .enumerate()
        .map(|(i, c)| if (h[i / 2] >> (4 * (1 - i % 2))) & 15 >= 8 { c.to_ascii_uppercase() } else { c })
        .collect();
    format!("0x{body}")
}

/// EIP-55 checksummed address.
pub fn evm_address(privkey: &[u8; 32]) -> String {
    eip55(&address20(privkey))
}

/// 0x + 40 hex; all-lower or all-upper passes, mixed case must match EIP-55.
pub fn evm_address_checksum_ok(addr: &str) -> bool {
    let Some(body) = addr.strip_prefix("0x") else { return false };
    let Some(bytes) = hexs::decode(body).filter(|b| b.len() == 20) else { return false };
    body == body.to_ascii_lowercase() || body == body.to_ascii_uppercase() || eip55(&bytes) == addr
}

/// Base58check of 0x41 || last 20 bytes of Keccak-256(public key).
pub fn tron_address(privkey: &[u8; 32]) -> String {
    let mut raw = [0x41u8; 21];
    raw[1..].copy_from_slice(&address20(privkey));
    bs58::encode(raw).with_check().into_string()
}

/// The account's address on `network`: base58check on TRON, else EIP-55.
pub fn address(network: NetworkId, privkey: &[u8; 32]) -> String {
    if network == NetworkId::Tron { tron_address(privkey) } else { evm_address(privkey) }
}

/// The 21 bytes (0x41 prefix) of a valid base58check TRON address.
pub fn tron_address_decode(addr: &str) -> Option<[u8; 21]> {
    let v = bs58::decode(addr).with_check(Some(0x41)).into_vec().ok()?;
    v.try_into().ok()
}

/// RFC 6979 recoverable signature: (r || s, recovery id 0..3).
pub fn sign_recoverable(privkey: &[u8; 32], hash32: &[u8; 32]) -> Result<([u8; 64], u8), WalletError> {
    unsafe {
        let mut sig = secp::RecoverableSignature { data: [0; 65] };
        let ok = secp::secp256k1_ecdsa_sign_recoverable(ctx(), &mut sig, hash32.as_ptr(), privkey.as_ptr(), std::ptr::null(), std::ptr::null());
        if ok != 1 {
            return Err(WalletError::Internal("sign".into()));
        }
        let mut out = [0u8; 64];
        let mut recid = 0;
        secp::secp256k1_ecdsa_recoverable_signature_serialize_compact(ctx(), out.as_mut_ptr(), &mut recid, &sig);
        Ok((out, recid as u8))
    }
}

/// The uncompressed public key that made `sig64` with `recid` over `hash32`.
pub fn recover_public_key(sig64: &[u8; 64], recid: u8, hash32: &[u8; 32]) -> Option<[u8; 65]> {
    unsafe {
        let mut sig = secp::RecoverableSignature { data: [0; 65] };
        if recid > 3 || secp::secp256k1_ecdsa_recoverable_signature_parse_compact(ctx(), &mut sig, sig64.as_ptr(), recid as i32) != 1 {
            return None;
        }
        let mut pk = secp::PublicKey { data: [0; 64] };
        if secp::secp256k1_ecdsa_recover(ctx(), &mut pk, &sig, hash32.as_ptr()) != 1 {
            return None;
        }
        serialize(&pk, secp::EC_UNCOMPRESSED).try_into().ok()
    }
}
